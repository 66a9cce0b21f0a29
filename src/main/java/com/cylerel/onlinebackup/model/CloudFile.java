/*
 * Maps each row of the cloud_files table to a JPA entity, with Lombok generating a getter and
 * setter for every field.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cloud_files")
@Getter
@Setter
public class CloudFile {

    /**
     * No generated-value rule is declared, so the id has to be assigned before persisting.
     */
    @Id
    private Integer id;

    /**
     * Stored as a plain integer column rather than a JPA association, so loading a file loads no
     * related row.
     */
    @Column(name = "destination_id")
    private Integer destinationId;

    @Column(name = "parent_id")
    private Integer parentId;

    @Column(name = "cloud_path")
    private String cloudPath;

    @Column(name = "local_path")
    private String localPath;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "display_name")
    private String displayName;

    private Long size;

    @Column(name = "original_size")
    private Long originalSize;

    @Column(name = "date_modified_utc")
    private Long dateModifiedUtc;

    /**
     * Kept as a boxed Integer, not a boolean, so whatever integer the column holds, or null, is
     * read back unchanged.
     */
    @Column(name = "is_compressed")
    private Integer isCompressed;

    @Column(name = "is_encrypted")
    private Integer isEncrypted;

    @Column(name = "is_simple")
    private Integer isSimple;

    @Column(name = "is_broken")
    private Integer isBroken;

    @Column(name = "drive_id")
    private Integer driveId;

    @Column(name = "date_deleted_utc")
    private Long dateDeletedUtc;

    private Integer flags;
}
