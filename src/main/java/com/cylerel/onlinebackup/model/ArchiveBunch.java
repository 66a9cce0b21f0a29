/*
 * Maps rows of archive_bunches to an id and the owning destination, which the archives API lists
 * and a destination deletion removes.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "archive_bunches")
@Getter
@Setter
public class ArchiveBunch {

    @Id
    private Integer id;

    @Column(name = "destination_id")
    private Integer destinationId;
}
