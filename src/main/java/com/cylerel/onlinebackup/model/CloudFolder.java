/*
 * Maps rows of cloud_folders to an id and an owning destination id, enough to count folders and to
 * delete them with their destination.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cloud_folders")
@Getter
@Setter
public class CloudFolder {

    @Id
    private Integer id;

    @Column(name = "destination_id")
    private Integer destinationId;
}
