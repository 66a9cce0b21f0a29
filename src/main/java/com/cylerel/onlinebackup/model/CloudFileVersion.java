/*
 * Maps each row of the cloud_file_versions table to a JPA entity with Lombok getters and setters,
 * linking to other rows only through plain integer columns.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cloud_file_versions")
@Getter
@Setter
public class CloudFileVersion {

    /**
     * Must be assigned by the caller before persisting, since no generated-value rule is declared.
     */
    @Id
    private Integer id;

    /**
     * A plain column, not an association, so reading a version never fetches the row this id
     * points to.
     */
    @Column(name = "file_id")
    private Integer fileId;

    @Column(name = "cloud_path")
    private String cloudPath;

    @Column(name = "history_path")
    private String historyPath;

    private Long size;

    @Column(name = "original_size")
    private Long originalSize;

    @Column(name = "date_modified_utc")
    private Long dateModifiedUtc;

    @Column(name = "date_purgeddelay_utc")
    private Long datePurgeddelayUtc;

    private Integer attributes;

    @Column(name = "is_compressed")
    private Integer isCompressed;

    @Column(name = "is_encrypted")
    private Integer isEncrypted;

    @Column(name = "is_simple")
    private Integer isSimple;

    @Column(name = "is_broken")
    private Integer isBroken;

    @Column(name = "job_id")
    private Integer jobId;

    @Column(name = "upload_id")
    private String uploadId;

    @Column(name = "date_backedup_utc")
    private Long dateBackedupUtc;
}
