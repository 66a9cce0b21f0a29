package com.cylerel.onlinebackup.controller;

import com.cylerel.onlinebackup.dto.BackupStats;
import com.cylerel.onlinebackup.dto.ChartData;
import com.cylerel.onlinebackup.model.ArchiveBunch;
import com.cylerel.onlinebackup.model.ArchiveGeneration;
import com.cylerel.onlinebackup.model.CloudFile;
import com.cylerel.onlinebackup.model.CloudFileVersion;
import com.cylerel.onlinebackup.model.Destination;
import com.cylerel.onlinebackup.model.History;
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
import com.cylerel.onlinebackup.service.BackupStatsService;

import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ApiController {

    private static final Logger log = LoggerFactory.getLogger(ApiController.class);

    /**
     * Supplies the aggregate stats, the chart data and the text label for a session result code.
     */
    private final BackupStatsService statsService;
    private final DestinationRepository destinationRepository;
    private final PlanNameRepository planNameRepository;
    private final SessionHistoryRepository sessionHistoryRepository;
    private final CloudFileRepository cloudFileRepository;
    private final CloudFileVersionRepository cloudFileVersionRepository;
    private final HistoryRepository historyRepository;
    private final CloudFolderRepository cloudFolderRepository;
    private final ArchiveBunchRepository archiveBunchRepository;
    private final ArchiveGenerationRepository archiveGenerationRepository;
    /**
     * Used only for the native SQLite queries in dbSize.
     */
    private final EntityManager entityManager;
    /**
     * Used only by health, to test a raw connection without going through JPA.
     */
    private final DataSource dataSource;

    public ApiController(BackupStatsService statsService,
                         DestinationRepository destinationRepository,
                         PlanNameRepository planNameRepository,
                         SessionHistoryRepository sessionHistoryRepository,
                         CloudFileRepository cloudFileRepository,
                         CloudFileVersionRepository cloudFileVersionRepository,
                         HistoryRepository historyRepository,
                         CloudFolderRepository cloudFolderRepository,
                         ArchiveBunchRepository archiveBunchRepository,
                         ArchiveGenerationRepository archiveGenerationRepository,
                         EntityManager entityManager,
                         DataSource dataSource) {
        this.statsService = statsService;
        this.destinationRepository = destinationRepository;
        this.planNameRepository = planNameRepository;
        this.sessionHistoryRepository = sessionHistoryRepository;
        this.cloudFileRepository = cloudFileRepository;
        this.cloudFileVersionRepository = cloudFileVersionRepository;
        this.historyRepository = historyRepository;
        this.cloudFolderRepository = cloudFolderRepository;
        this.archiveBunchRepository = archiveBunchRepository;
        this.archiveGenerationRepository = archiveGenerationRepository;
        this.entityManager = entityManager;
        this.dataSource = dataSource;
    }

    // ── Health ──

    @GetMapping("/health")
    public Map<String, Object> health() {
        // LinkedHashMap keeps keys in insertion order, so the JSON fields come out in the order
        // they are put.
        Map<String, Object> result = new LinkedHashMap<>();
        // Stays false when getConnection throws, so an unreachable database yields a DOWN report
        // instead of an error response.
        boolean dbUp = false;

        // Check database connectivity
        try (Connection conn = dataSource.getConnection()) {
            // isValid waits at most 5 seconds and returns false rather than throwing when that
            // time runs out.
            dbUp = conn.isValid(5);
        } catch (Exception e) {
            log.warn("Health check: database connection failed — {}", e.getMessage());
        }

        // The top-level status reflects only the connection check, so a later query failure still
        // leaves it UP.
        result.put("status", dbUp ? "UP" : "DOWN");

        Map<String, Object> db = new LinkedHashMap<>();
        db.put("status", dbUp ? "UP" : "DOWN");

        if (dbUp) {
            try {
                db.put("totalSessions", sessionHistoryRepository.count());
                // Sessions whose result is 6 count as successful, and failedSessions is the total
                // minus that, so every other result value counts as failed; for example, 50
                // sessions with 42 at result 6 report 8 failed.
                db.put("successfulSessions", sessionHistoryRepository.countByResult(6));
                db.put("failedSessions", sessionHistoryRepository.count() - sessionHistoryRepository.countByResult(6));
                db.put("totalFiles", cloudFileRepository.count());
                db.put("totalHistoryRecords", historyRepository.count());

                // Rows come newest start time first, so element 0 is the latest session; when
                // there are no sessions, lastSession is left out.
                List<SessionHistory> recent = sessionHistoryRepository.findTop20ByOrderByDateStartUtcDesc();
                if (!recent.isEmpty()) {
                    SessionHistory latest = recent.get(0);
                    Map<String, Object> lastSession = new LinkedHashMap<>();
                    lastSession.put("id", latest.getId());
                    lastSession.put("dateStartUtc", latest.getDateStartUtc());
                    lastSession.put("result", latest.getResult());
                    lastSession.put("resultLabel", statsService.resultLabel(latest.getResult()));
                    db.put("lastSession", lastSession);
                }
            } catch (Exception e) {
                log.warn("Health check: failed to query stats — {}", e.getMessage());
                // The error text goes back to the caller beside whatever counts were put before
                // the failure.
                db.put("queryError", e.getMessage());
            }
        }

        result.put("database", db);
        return result;
    }

    // ── Stats ──

    @GetMapping("/stats")
    public BackupStats stats() {
        return statsService.getStats();
    }

    // ── Destinations ──

    @GetMapping("/destinations")
    public List<Destination> destinations() {
        return destinationRepository.findAll();
    }

    /**
     * Deletes a destination and every row tied to it in one transaction, so a runtime failure in a
     * later step rolls back the earlier deletes; an unknown id gives 404 with no body.
     */
    @DeleteMapping("/destinations/{id}")
    @Transactional
    public ResponseEntity<Map<String, Object>> deleteDestination(@PathVariable Integer id) {
        return destinationRepository.findById(id)
                .map(dest -> {
                    // Count related data before deletion for response
                    long sessionCount = sessionHistoryRepository.countByDestinationId(id);
                    long historyCount = historyRepository.countByDestinationId(id);
                    long fileCount = cloudFileRepository.countByDestinationId(id);
                    long folderCount = cloudFolderRepository.countByDestinationId(id);

                    // Delete child records before the destination itself
                    List<Integer> fileIds = cloudFileRepository.findIdsByDestinationId(id);
                    // With no files there are no versions to remove, so the IN delete is skipped.
                    if (!fileIds.isEmpty()) {
                        cloudFileVersionRepository.deleteByFileIdIn(fileIds);
                    }
                    // Generations reference a bunch, so each bunch's generations are deleted
                    // first, one query per bunch, before the bunches themselves.
                    for (ArchiveBunch bunch : archiveBunchRepository.findByDestinationId(id)) {
                        archiveGenerationRepository.deleteByBunchId(bunch.getId());
                    }
                    archiveBunchRepository.deleteByDestinationId(id);

                    historyRepository.deleteByDestinationId(id);

                    sessionHistoryRepository.deleteByDestinationId(id);
                    cloudFileRepository.deleteByDestinationId(id);
                    cloudFolderRepository.deleteByDestinationId(id);
                    // The destination row goes last, after every table that refers to it has been
                    // cleared.
                    destinationRepository.delete(dest);

                    // dest is still the entity loaded earlier, so its type and container can be
                    // read after the delete.
                    log.info("Deleted destination id={} type='{}' container='{}' — sessions={} history={} files={} folders={}",
                            id, dest.getCloudType(), dest.getContainer(),
                            sessionCount, historyCount, fileCount, folderCount);

                    Map<String, Object> result = new LinkedHashMap<>();
                    // The label joins cloud type and container with " / ", so type X and container
                    // y give "X / y".
                    result.put("deleted", dest.getCloudType() + " / " + dest.getContainer());
                    result.put("sessionsRemoved", sessionCount);
                    result.put("historyRecordsRemoved", historyCount);
                    result.put("filesRemoved", fileCount);
                    result.put("foldersRemoved", folderCount);
                    return ResponseEntity.ok(result);
                })
                .orElse(ResponseEntity.notFound().build());
    }

    // ── Plans ──

    @GetMapping("/plans")
    public List<PlanName> plans() {
        return planNameRepository.findAll();
    }

    /**
     * Removes a plan together with its history and session rows in one transaction, leaving files,
     * folders and archives untouched. Counts are read first because they would be zero after the
     * deletes. An unknown id gives 404.
     */
    @DeleteMapping("/plans/{planId}")
    @Transactional
    public ResponseEntity<Map<String, Object>> deletePlan(@PathVariable String planId) {
        return planNameRepository.findById(planId)
                .map(plan -> {
                    long historyCount = historyRepository.countByPlanId(planId);
                    long sessionCount = sessionHistoryRepository.countByPlanId(planId);

                    // Both child tables are cleared before the plan row itself.
                    historyRepository.deleteByPlanId(planId);
                    sessionHistoryRepository.deleteByPlanId(planId);
                    planNameRepository.delete(plan);

                    log.info("Deleted plan id='{}' name='{}' — sessions={} history={}",
                            planId, plan.getName(), sessionCount, historyCount);

                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("deleted", plan.getName());
                    result.put("sessionsRemoved", sessionCount);
                    result.put("historyRecordsRemoved", historyCount);
                    return ResponseEntity.ok(result);
                })
                .orElse(ResponseEntity.notFound().build());
    }

    // ── Sessions ──

    @GetMapping("/sessions/chart-data")
    public ChartData sessionChartData() {
        return statsService.getChartData();
    }

    /**
     * Page numbers are zero-based, and PageRequest.of rejects a negative page or a size below 1
     * with IllegalArgumentException.
     */
    @GetMapping("/sessions")
    public Page<SessionHistory> sessions(@RequestParam(defaultValue = "0") int page,
                                         @RequestParam(defaultValue = "20") int size) {
        // The requested size is clamped to 100, so size=500 returns pages of 100, while smaller
        // sizes pass through unchanged.
        return sessionHistoryRepository.findAllByOrderByDateStartUtcDesc(
                PageRequest.of(page, Math.min(size, 100)));
    }

    @GetMapping("/sessions/{id}")
    public ResponseEntity<SessionHistory> session(@PathVariable Integer id) {
        // A missing id maps to 404 with an empty body.
        return sessionHistoryRepository.findById(id)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    // ── Files ──

    @GetMapping("/files")
    public Page<CloudFile> files(@RequestParam(defaultValue = "0") int page,
                                 @RequestParam(defaultValue = "50") int size) {
        // Files are listed highest id first, 50 per page by default and at most 100.
        return cloudFileRepository.findAllByOrderByIdDesc(
                PageRequest.of(page, Math.min(size, 100)));
    }

    @GetMapping("/files/{id}/versions")
    public List<CloudFileVersion> fileVersions(@PathVariable Integer id) {
        // Returns newest backup first; an unknown file id yields an empty list, not 404.
        return cloudFileVersionRepository.findByFileIdOrderByDateBackedupUtcDesc(id);
    }

    // ── History ──

    @GetMapping("/history")
    public Page<History> history(@RequestParam(defaultValue = "0") int page,
                                 @RequestParam(defaultValue = "50") int size,
                                 @RequestParam(required = false) String planId,
                                 @RequestParam(required = false) Integer sessionId) {
        PageRequest pageRequest = PageRequest.of(page, Math.min(size, 100));
        // planId wins when both filters are given, so sessionId is then ignored; with neither
        // filter, all rows are paged highest id first.
        if (planId != null) {
            return historyRepository.findByPlanId(planId, pageRequest);
        }
        if (sessionId != null) {
            return historyRepository.findBySessionId(sessionId, pageRequest);
        }
        return historyRepository.findAllByOrderByIdDesc(pageRequest);
    }

    // ── Archives ──

    @GetMapping("/archives")
    public List<ArchiveBunch> archives() {
        return archiveBunchRepository.findAll();
    }

    @GetMapping("/archives/{id}/generations")
    public List<ArchiveGeneration> archiveGenerations(@PathVariable Integer id) {
        // Returns one bunch's generations, highest number first; an unknown bunch gives an empty
        // list.
        return archiveGenerationRepository.findByBunchIdOrderByNumberDesc(id);
    }

    // ── DB Size ──

    private static final Set<String> ALLOWED_TABLES = Set.of(
            "history", "cloud_files", "cloud_file_versions", "cloud_folders",
            "session_history", "destination", "plan_name",
            "archive_bunches", "archive_generations"
    );

    @GetMapping("/db-size")
    @Transactional(readOnly = true)
    public Map<String, Object> dbSize() {
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            Number pageCount = (Number) entityManager
                    .createNativeQuery("pragma page_count")
                    .getSingleResult();
            Number pageSize = (Number) entityManager
                    .createNativeQuery("pragma page_size")
                    .getSingleResult();
            Number freelistCount = (Number) entityManager
                    .createNativeQuery("pragma freelist_count")
                    .getSingleResult();

            // Sizes are page counts times page size in long arithmetic; for example, 1000 pages of
            // 4096 bytes give 4096000 total, and 100 free pages give 409600 free and 3686400 used.
            long totalBytes = pageCount.longValue() * pageSize.longValue();
            long freeBytes = freelistCount.longValue() * pageSize.longValue();

            result.put("totalBytes", totalBytes);
            result.put("freeBytes", freeBytes);
            result.put("usedBytes", totalBytes - freeBytes);
            result.put("pageSize", pageSize.longValue());
            result.put("pageCount", pageCount.longValue());
        } catch (Exception e) {
            log.error("Failed to read SQLite pragma values", e);
            // Only a fixed message is returned; the exception detail goes to the log.
            result.put("pragmaError", "Failed to retrieve database size information");
        }

        List<Map<String, Object>> tables = new ArrayList<>();
        try {
            // dbstat has one row per page with its size, so summing pgsize by name gives bytes per
            // table or index, largest first; SQLite offers it only when built with dbstat support.
            @SuppressWarnings("unchecked")
            List<Object[]> rows = entityManager
                    .createNativeQuery("SELECT name, SUM(pgsize) as size FROM dbstat GROUP BY name ORDER BY size DESC")
                    .getResultList();
            for (Object[] row : rows) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", row[0]);
                // SUM comes back as a driver-chosen numeric type, hence the conversion through
                // Number.
                entry.put("sizeBytes", ((Number) row[1]).longValue());
                tables.add(entry);
            }
        } catch (Exception e) {
            // On this path entries carry rowCount instead of sizeBytes, so clients must handle
            // both entry shapes.
            log.warn("dbstat virtual table not available, falling back to row counts", e);
            result.put("dbstatError", "dbstat not available, showing row counts instead");
            // Table names come only from the fixed ALLOWED_TABLES set, never from the request, and
            // Set.of gives no defined iteration order, so the order of these entries is
            // unspecified.
            for (String table : ALLOWED_TABLES) {
                try {
                    Number count = (Number) entityManager
                            .createNativeQuery("SELECT COUNT(*) FROM " + table)
                            .getSingleResult();
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", table);
                    entry.put("rowCount", count.longValue());
                    tables.add(entry);
                } catch (Exception ignored) {
                    // Tables that cannot be counted are skipped
                }
            }
        }

        // tables is put even when empty, so the key is always present.
        result.put("tables", tables);
        return result;
    }
}
