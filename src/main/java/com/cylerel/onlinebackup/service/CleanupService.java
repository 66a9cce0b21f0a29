/*
 * Deletes old backup sessions and their history records, either on a daily UTC schedule gated by
 * the user config or on a direct call to runCleanup. runCleanup turns a month count into a
 * yyyyMMddHHmmss cutoff, collects the ids of sessions that started before it, removes their
 * history rows in batches, then removes the sessions themselves. The message from the latest run
 * is kept in a volatile field, so getLastRunResult sees it from other threads.
 */
package com.cylerel.onlinebackup.service;

import com.cylerel.onlinebackup.repository.HistoryRepository;
import com.cylerel.onlinebackup.repository.SessionHistoryRepository;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CleanupService {

    private static final Logger log = LoggerFactory.getLogger(CleanupService.class);
    /**
     * Produces the same 14-digit layout as the stored session start dates, so the parsed long
     * compares in time order.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final UserConfigService userConfig;
    private final SessionHistoryRepository sessionRepo;
    private final HistoryRepository historyRepo;

    private volatile String lastRunResult = "Never run";

    public CleanupService(UserConfigService userConfig,
                          SessionHistoryRepository sessionRepo,
                          HistoryRepository historyRepo) {
        this.userConfig = userConfig;
        this.sessionRepo = sessionRepo;
        this.historyRepo = historyRepo;
    }

    /**
     * Cron fires daily at 2:00 AM UTC; runs only if cleanup is enabled in the user config. The
     * transaction is opened here, since the call to runCleanup below does not pass the proxy.
     */
    @Scheduled(cron = "0 0 2 * * *", zone = "UTC")
    @Transactional
    public void scheduledCleanup() {
        if (!userConfig.isCleanupEnabled()) return;
        log.info("Starting scheduled cleanup (retention: {} months)", userConfig.getCleanupRetentionMonths());
        runCleanup(userConfig.getCleanupRetentionMonths());
    }

    /** Deletes sessions and their history records older than the given number of months. */
    @Transactional
    public String runCleanup(int retentionMonths) {
        long cutoff = computeCutoff(retentionMonths);
        log.info("Cleanup cutoff date: {} (deleting sessions before this)", cutoff);

        // The ids are collected before any delete so that history rows can be matched by session
        // id. An empty list returns early, which also keeps an empty IN list from reaching the
        // history delete.
        List<Integer> oldSessionIds = sessionRepo.findIdsOlderThan(cutoff);
        if (oldSessionIds.isEmpty()) {
            String result = "No sessions older than " + retentionMonths + " months found. Nothing to delete.";
            lastRunResult = result;
            log.info(result);
            return result;
        }

        // Delete history in batches to avoid overly large IN clauses
        int historyDeleted = 0;
        int batchSize = 500;
        // For example, 1,234 ids make three calls, covering 500, 500 and 234 ids. Each batch is a
        // subList view over oldSessionIds, which is not modified inside the loop.
        for (int i = 0; i < oldSessionIds.size(); i += batchSize) {
            List<Integer> batch = oldSessionIds.subList(i, Math.min(i + batchSize, oldSessionIds.size()));
            historyDeleted += historyRepo.deleteBySessionIds(batch);
        }

        // The sessions are removed only after their history rows, using the same cutoff as the id
        // lookup.
        int sessionsDeleted = sessionRepo.deleteOlderThan(cutoff);

        String result = "Deleted " + sessionsDeleted + " sessions and " + historyDeleted +
                        " history records older than " + retentionMonths + " months.";
        lastRunResult = result;
        log.info(result);
        return result;
    }

    public String getLastRunResult() {
        return lastRunResult;
    }

    private static long computeCutoff(int retentionMonths) {
        // minusMonths clamps to the last valid day, so the 31st minus one month lands on the last
        // day of the shorter month; a retention of 0 puts the cutoff at the current moment.
        LocalDateTime cutoff = LocalDateTime.now(ZoneOffset.UTC).minusMonths(retentionMonths);
        return Long.parseLong(cutoff.format(DATE_FMT));
    }
}
