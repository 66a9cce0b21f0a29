/*
 * Groups session figures four ways for /api/sessions/chart-data: per month, per plan, as overall
 * totals and as storage growth per month. Each nested class becomes one JSON object through its
 * Lombok getters.
 */
package com.cylerel.onlinebackup.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Session figures for charts, as BackupStatsService.getChartData() aggregates them.
 */
@Getter
@Setter
public class ChartData {

    private List<MonthlyData> monthly;
    private List<PlanData> byPlan;
    private Totals totals;
    private List<StorageGrowthData> storageGrowth;

    @Getter
    @Setter
    public static class MonthlyData {
        private String month;
        private long success;
        private long failed;
        private long uploadedSize;
        private double avgDuration;
    }

    @Getter
    @Setter
    public static class PlanData {
        private String planId;
        private String planName;
        private long success;
        private long failed;
        private double avgDuration;
    }

    @Getter
    @Setter
    public static class Totals {
        private long success;
        private long failed;
    }

    /**
     * In the API test, cumulativeSize reads 3500 and then 11500 over two months, and the second
     * month counts two versions.
     */
    @Getter
    @Setter
    public static class StorageGrowthData {
        private String month;
        private long monthlySize;
        private long cumulativeSize;
        private long versionCount;
    }
}
