/*
 * Maps each row of the history table to a JPA entity with Lombok getters and setters; unlike the
 * other entities here, its key is a Long.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "history")
@Getter
@Setter
public class History {

    @Id
    private Long id;

    @Column(name = "destination_id")
    private Integer destinationId;

    @Column(name = "plan_id")
    private String planId;

    @Column(name = "local_path")
    private String localPath;

    private Integer operation;

    private Integer duration;

    @Column(name = "date_finished_utc")
    private Long dateFinishedUtc;

    @Column(name = "date_modified_utc")
    private Long dateModifiedUtc;

    private Long size;

    private String message;

    @Column(name = "session_id")
    private Integer sessionId;

    private Integer attempts;
}
