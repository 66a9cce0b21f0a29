/*
 * Maps each row of the session_history table to a JPA entity with Lombok getters and setters;
 * counts use Integer while the matching sizes use Long.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "session_history")
@Getter
@Setter
public class SessionHistory {

    /**
     * No generated-value rule, so the id must be set before the entity is persisted.
     */
    @Id
    private Integer id;

    @Column(name = "destination_id")
    private Integer destinationId;

    @Column(name = "plan_id")
    private String planId;

    @Column(name = "date_start_utc")
    private Long dateStartUtc;

    private Integer duration;

    private Integer result;

    /**
     * Counts are Integer and sizes Long, so a size beyond the int range still fits while each
     * count must stay within it.
     */
    @Column(name = "uploaded_count")
    private Integer uploadedCount;

    @Column(name = "uploaded_size")
    private Long uploadedSize;

    @Column(name = "scanned_count")
    private Integer scannedCount;

    @Column(name = "scanned_size")
    private Long scannedSize;

    @Column(name = "purged_count")
    private Integer purgedCount;

    @Column(name = "total_count")
    private Integer totalCount;

    @Column(name = "total_size")
    private Long totalSize;

    @Column(name = "failed_count")
    private Integer failedCount;

    @Column(name = "error_message")
    private String errorMessage;

    @Column(name = "processor_time")
    private Integer processorTime;

    @Column(name = "peel_memory_usage")
    private Long peelMemoryUsage;

    @Column(name = "diff_size")
    private Long diffSize;

    @Column(name = "detailed_report_url")
    private String detailedReportUrl;

    /**
     * Mapped as a plain string column; the entity does not parse it, so any structure inside is
     * left to callers.
     */
    private String steps;
}
