/*
 * Maps each row of the archive_generations table to a JPA entity whose fields Lombok exposes
 * through generated getters and setters; no field carries a generated-value rule.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "archive_generations")
@Getter
@Setter
public class ArchiveGeneration {

    /**
     * With no generated-value annotation, the caller must set this id before the entity is
     * persisted.
     */
    @Id
    private Integer id;

    @Column(name = "bunch_id")
    private Integer bunchId;

    private String marker;

    private String format;

    private Integer number;

    private Integer type;

    @Column(name = "full_backup_reason")
    private Integer fullBackupReason;

    @Column(name = "broken_type")
    private Integer brokenType;

    @Column(name = "errors_list")
    private String errorsList;

    @Column(name = "custom_purge")
    private Integer customPurge;

    @Column(name = "uploaded_files_size")
    private Long uploadedFilesSize;
}
