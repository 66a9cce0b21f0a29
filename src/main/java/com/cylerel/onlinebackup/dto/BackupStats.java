/*
 * Carries the figures and lists that /api/stats returns as JSON; Lombok makes a getter and setter
 * for each field, and the getter names become the JSON keys, such as totalOriginalSize or
 * planStats[0].latestSession.id.
 */
package com.cylerel.onlinebackup.dto;

import com.cylerel.onlinebackup.model.ArchiveBunch;
import com.cylerel.onlinebackup.model.ArchiveGeneration;
import com.cylerel.onlinebackup.model.Destination;
import com.cylerel.onlinebackup.model.SessionHistory;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The dashboard snapshot that BackupStatsService.getStats() fills.
 */
@Getter
@Setter
public class BackupStats {

    private long totalFiles;
    private long totalFolders;
    private long totalSessions;
    private long totalHistoryRecords;
    private long totalOriginalSize;
    private long totalCompressedSize;
    private long successfulSessions;
    private long failedSessions;
    private List<Destination> destinations;
    private List<PlanStats> planStats;
    private List<SessionHistory> recentSessions;
    private List<ArchiveBunch> archiveBunches;
    private List<ArchiveGeneration> archiveGenerations;

    /**
     * One entry per plan, pairing its id and name with that plan's newest session; the API test
     * expects Documents first, with session 4.
     */
    @Getter
    @Setter
    public static class PlanStats {
        private String planId;
        private String planName;
        private SessionHistory latestSession;
    }
}
