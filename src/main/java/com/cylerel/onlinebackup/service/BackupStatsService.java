/*
 * Builds the read-only figures behind the dashboard and its charts, and offers small formatters
 * that turn stored values into text. getStats gathers counts, size totals, per-plan summaries and
 * recent sessions straight from the repositories. getChartData loads every session once and folds
 * it into per-month and per-plan counters, then adds storage growth from the version table. Dates
 * are handled as yyyyMMddHHmmss numbers, and only result code 6 counts as success. No state is
 * kept between calls, so each call queries afresh.
 */
package com.cylerel.onlinebackup.service;

import com.cylerel.onlinebackup.dto.BackupStats;
import com.cylerel.onlinebackup.dto.ChartData;
import com.cylerel.onlinebackup.model.Destination;
import com.cylerel.onlinebackup.model.PlanName;
import com.cylerel.onlinebackup.model.SessionHistory;
import com.cylerel.onlinebackup.repository.ArchiveBunchRepository;
import com.cylerel.onlinebackup.repository.ArchiveGenerationRepository;
import com.cylerel.onlinebackup.repository.CloudFileRepository;
import com.cylerel.onlinebackup.repository.CloudFileVersionRepository;
import com.cylerel.onlinebackup.repository.CloudFolderRepository;
import com.cylerel.onlinebackup.repository.DestinationRepository;
import com.cylerel.onlinebackup.repository.HistoryRepository;
import com.cylerel.onlinebackup.repository.PlanNameRepository;
import com.cylerel.onlinebackup.repository.SessionHistoryRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a read-only transaction, so the many repository calls inside
 * getStats or getChartData share one transaction; the formatters get one too, though they touch no
 * repository.
 */
@Service
@Transactional(readOnly = true)
public class BackupStatsService {

    // ── Repositories ──────────────────────────────────────────────────────────
    private final DestinationRepository          destinationRepository;
    private final PlanNameRepository             planNameRepository;
    private final SessionHistoryRepository       sessionHistoryRepository;
    private final CloudFileRepository            cloudFileRepository;
    private final CloudFolderRepository          cloudFolderRepository;
    private final HistoryRepository              historyRepository;
    private final ArchiveBunchRepository         archiveBunchRepository;
    private final ArchiveGenerationRepository    archiveGenerationRepository;
    private final CloudFileVersionRepository     cloudFileVersionRepository;

    public BackupStatsService(DestinationRepository destinationRepository,
                              PlanNameRepository    planNameRepository,
                              SessionHistoryRepository sessionHistoryRepository,
                              CloudFileRepository   cloudFileRepository,
                              CloudFolderRepository cloudFolderRepository,
                              HistoryRepository     historyRepository,
                              ArchiveBunchRepository archiveBunchRepository,
                              ArchiveGenerationRepository archiveGenerationRepository,
                              CloudFileVersionRepository cloudFileVersionRepository) {
        this.destinationRepository          = destinationRepository;
        this.planNameRepository             = planNameRepository;
        this.sessionHistoryRepository       = sessionHistoryRepository;
        this.cloudFileRepository            = cloudFileRepository;
        this.cloudFolderRepository          = cloudFolderRepository;
        this.historyRepository              = historyRepository;
        this.archiveBunchRepository         = archiveBunchRepository;
        this.archiveGenerationRepository    = archiveGenerationRepository;
        this.cloudFileVersionRepository     = cloudFileVersionRepository;
    }

    // ── Dashboard stats ───────────────────────────────────────────────────────

    public BackupStats getStats() {
        BackupStats stats = new BackupStats();

        stats.setTotalFiles(cloudFileRepository.count());
        stats.setTotalFolders(cloudFolderRepository.count());
        stats.setTotalSessions(sessionHistoryRepository.count());
        stats.setTotalHistoryRecords(historyRepository.count());
        Long originalSize = cloudFileRepository.totalOriginalSize();
        // SUM over an empty table yields null, which is stored as zero instead of being passed on.
        stats.setTotalOriginalSize(originalSize != null ? originalSize : 0L);
        Long compressedSize = cloudFileRepository.totalCompressedSize();
        stats.setTotalCompressedSize(compressedSize != null ? compressedSize : 0L);
        // Only result code 6 counts as success, which matches resultLabel.
        stats.setSuccessfulSessions(sessionHistoryRepository.countByResult(6));
        // The failed count is derived as total minus successes, so warnings (1), failures (0),
        // other codes and null results all land here. For example, 10 sessions with 7 successes
        // and 1 warning give 3 failed.
        stats.setFailedSessions(sessionHistoryRepository.count() - stats.getSuccessfulSessions());

        // Destinations
        List<Destination> destinations = destinationRepository.findAll();
        stats.setDestinations(destinations);

        // Latest session per plan
        List<PlanName> plans = planNameRepository.findAll();
        List<BackupStats.PlanStats> planStatsList = new ArrayList<>();
        // One findLatestByPlanId query runs per plan, so the cost grows with the number of plans;
        // a plan with no sessions gets a null latest session.
        for (PlanName plan : plans) {
            BackupStats.PlanStats ps = new BackupStats.PlanStats();
            ps.setPlanId(plan.getPlanId());
            ps.setPlanName(plan.getName());
            ps.setLatestSession(sessionHistoryRepository.findLatestByPlanId(plan.getPlanId()));
            planStatsList.add(ps);
        }
        stats.setPlanStats(planStatsList);

        // Recent sessions (last 20)
        stats.setRecentSessions(
                sessionHistoryRepository.findTop20ByOrderByDateStartUtcDesc());

        // Archive data
        stats.setArchiveBunches(archiveBunchRepository.findAll());
        // Generations, like the bunches on the line above, are returned unfiltered across all
        // destinations.
        stats.setArchiveGenerations(archiveGenerationRepository.findAll());

        return stats;
    }

    // ── Chart data ────────────────────────────────────────────────────────────

    public ChartData getChartData() {
        // Loads every session into memory and aggregates them in a single pass below, so the cost
        // grows with the whole session table.
        List<SessionHistory> sessions = sessionHistoryRepository.findAll();
        Map<String, String> planNameMap = getPlanNameMap();

        // TreeMap keeps the keys sorted as strings: yyyy-MM keys sort in time order, and "Unknown"
        // sorts after every key that starts with a digit, so it comes last.
        TreeMap<String, long[]> monthlyMap = new TreeMap<>();
        // Insertion order keeps plans in the order their first session appears in findAll, which
        // applies no ORDER BY.
        LinkedHashMap<String, long[]> planMap = new LinkedHashMap<>();
        long totalSuccess = 0, totalFailed = 0;

        for (SessionHistory s : sessions) {
            // A null result or any result other than 6 is counted as failed, warnings included.
            boolean isSuccess = s.getResult() != null && s.getResult() == 6;
            if (isSuccess) totalSuccess++; else totalFailed++;

            String month = extractMonth(s.getDateStartUtc());
            // Monthly slots are [0] successes, [1] failures, [2] uploaded bytes, [3] summed
            // duration and [4] session count.
            long[] md = monthlyMap.computeIfAbsent(month, k -> new long[5]);
            if (isSuccess) md[0]++; else md[1]++;
            // A null size or duration adds zero, but the session still counts in [4], so it lowers
            // the average.
            md[2] += s.getUploadedSize() != null ? s.getUploadedSize() : 0L;
            md[3] += s.getDuration()     != null ? s.getDuration()     : 0L;
            md[4]++;

            String planId = s.getPlanId();
            // Sessions without a plan id still count in the monthly and overall figures, but not
            // per plan.
            if (planId != null) {
                // Plan slots are [0] successes, [1] failures, [2] summed duration and [3] session
                // count.
                long[] pd = planMap.computeIfAbsent(planId, k -> new long[4]);
                if (isSuccess) pd[0]++; else pd[1]++;
                pd[2] += s.getDuration() != null ? s.getDuration() : 0L;
                pd[3]++;
            }
        }

        ChartData data = new ChartData();

        List<ChartData.MonthlyData> monthlyList = new ArrayList<>();
        for (var e : monthlyMap.entrySet()) {
            ChartData.MonthlyData md = new ChartData.MonthlyData();
            md.setMonth(e.getKey());
            md.setSuccess(e.getValue()[0]);
            md.setFailed(e.getValue()[1]);
            md.setUploadedSize(e.getValue()[2]);
            // The average is summed duration divided by session count; for example, durations 60,
            // 90 and null give 150 / 3 = 50.0. The count is at least 1, because each entry is
            // created by a session that increments it.
            md.setAvgDuration(e.getValue()[4] > 0 ? (double) e.getValue()[3] / e.getValue()[4] : 0);
            monthlyList.add(md);
        }
        data.setMonthly(monthlyList);

        List<ChartData.PlanData> planList = new ArrayList<>();
        for (var e : planMap.entrySet()) {
            ChartData.PlanData pd = new ChartData.PlanData();
            pd.setPlanId(e.getKey());
            // Falls back to the raw plan id when no PlanName row carries that id.
            pd.setPlanName(planNameMap.getOrDefault(e.getKey(), e.getKey()));
            pd.setSuccess(e.getValue()[0]);
            pd.setFailed(e.getValue()[1]);
            pd.setAvgDuration(e.getValue()[3] > 0 ? (double) e.getValue()[2] / e.getValue()[3] : 0);
            planList.add(pd);
        }
        data.setByPlan(planList);

        ChartData.Totals totals = new ChartData.Totals();
        totals.setSuccess(totalSuccess);
        totals.setFailed(totalFailed);
        data.setTotals(totals);

        // Each row is [month, total_size, version_count] from the native query, already ordered by
        // month. The numeric columns are read through Number because the driver chooses the boxed
        // type.
        List<Object[]> sizeByMonth = cloudFileVersionRepository.sumSizeByMonth();
        List<ChartData.StorageGrowthData> storageGrowth = new ArrayList<>();
        long cumulative = 0L;
        for (Object[] row : sizeByMonth) {
            ChartData.StorageGrowthData sg = new ChartData.StorageGrowthData();
            sg.setMonth((String) row[0]);
            long monthlySize = ((Number) row[1]).longValue();
            long versionCount = ((Number) row[2]).longValue();
            // The total runs across months: monthly sizes 100, 50 and 25 give cumulative sizes
            // 100, 150 and 175.
            cumulative += monthlySize;
            sg.setMonthlySize(monthlySize);
            sg.setCumulativeSize(cumulative);
            sg.setVersionCount(versionCount);
            storageGrowth.add(sg);
        }
        data.setStorageGrowth(storageGrowth);

        return data;
    }

    // ── Formatting helpers ────────────────────────────────────────────────────

    private String extractMonth(Long dateNumeric) {
        // Uses the same slicing as sumSizeByMonth: the first four digits, a dash, then the next
        // two. Null, zero and values under six digits all fall into one "Unknown" bucket.
        if (dateNumeric == null || dateNumeric == 0) return "Unknown";
        String s = String.valueOf(dateNumeric);
        if (s.length() < 6) return "Unknown";
        return s.substring(0, 4) + "-" + s.substring(4, 6);
    }

    public String formatSize(long bytes) {
        // Steps through multiples of 1024, with one decimal up to GB and two for TB; for example,
        // 1536 gives "1.5 KB" and 1023 stays "1023 B". String.format uses the default locale, so
        // the decimal separator may be a comma.
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f MB", mb);
        double gb = mb / 1024.0;
        if (gb < 1024) return String.format("%.1f GB", gb);
        double tb = gb / 1024.0;
        return String.format("%.2f TB", tb);
    }

    public String formatDate(Long dateNumeric) {
        // Zero is treated the same as null and shown as "N/A".
        if (dateNumeric == null || dateNumeric == 0) return "N/A";
        return formatDateString(String.valueOf(dateNumeric));
    }

    public String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "N/A";
        return formatDateString(dateStr);
    }

    private String formatDateString(String s) {
        // Only a 14-character yyyyMMddHHmmss string is reshaped into yyyy-MM-dd HH:mm:ss; a string
        // of any other length is returned unchanged.
        if (s.length() != 14) return s;
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8)
                + " " + s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12, 14);
    }

    public String formatDuration(Integer seconds) {
        if (seconds == null || seconds == 0) return "0s";
        // For example, 3725 seconds gives h=1, m=2, s=5, shown as "1h 2m 5s"; 125 seconds gives
        // "2m 5s", dropping the zero hour.
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return String.format("%dh %dm %ds", h, m, s);
        if (m > 0) return String.format("%dm %ds", m, s);
        return String.format("%ds", s);
    }

    public Map<String, String> getPlanNameMap() {
        // Built fresh from the whole PlanName table on every call; getChartData uses it to label
        // the per-plan data.
        Map<String, String> map = new HashMap<>();
        for (PlanName p : planNameRepository.findAll()) {
            map.put(p.getPlanId(), p.getName());
        }
        return map;
    }

    public String resultLabel(Integer result) {
        if (result == null) return "Unknown";
        // Only these three codes have names. The stats methods above count only 6 as success, so a
        // "Warning" session is tallied as failed there.
        return switch (result) {
            case 6  -> "Success";
            case 1  -> "Warning";
            case 0  -> "Failed";
            default -> "Code " + result;
        };
    }
}
