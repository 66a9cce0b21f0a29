/*
 * Checks the JSON API against the freshly built database with sign-in off, so requests need no
 * session or key. Every figure comes from the same script: five sessions with one failed, two
 * destinations, two plans, three files and two folders.
 */
package com.cylerel.onlinebackup.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cylerel.onlinebackup.StandInDatabaseTest;

import org.junit.jupiter.api.Test;

class ApiControllerTest extends StandInDatabaseTest {

    @Test
    void healthReportsDatabaseFiguresAndLastSession() throws Exception {
        // lastSession is the highest id, 5, and failedSessions counts the single failed session
        // out of five.
        mvc.perform(get("/api/health"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.database.totalSessions").value(5))
                .andExpect(jsonPath("$.database.failedSessions").value(1))
                .andExpect(jsonPath("$.database.lastSession.id").value(5))
                .andExpect(jsonPath("$.database.lastSession.resultLabel").value("Success"));
    }

    @Test
    void statsGiveTotalsSizesAndLatestSessionPerPlan() throws Exception {
        // The counts of 4 successful and 1 failed add up to the five sessions; recentSessions
        // starts with the newest, id 5, while the latest session of the Documents plan is id 4.
        mvc.perform(get("/api/stats"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalFiles").value(3))
                .andExpect(jsonPath("$.totalFolders").value(2))
                .andExpect(jsonPath("$.totalOriginalSize").value(11000))
                .andExpect(jsonPath("$.totalCompressedSize").value(9000))
                .andExpect(jsonPath("$.successfulSessions").value(4))
                .andExpect(jsonPath("$.failedSessions").value(1))
                .andExpect(jsonPath("$.destinations.length()").value(2))
                .andExpect(jsonPath("$.planStats[0].planName").value("Documents"))
                .andExpect(jsonPath("$.planStats[0].latestSession.id").value(4))
                .andExpect(jsonPath("$.recentSessions[0].id").value(5))
                .andExpect(jsonPath("$.archiveBunches.length()").value(1))
                .andExpect(jsonPath("$.archiveGenerations.length()").value(2));
    }

    @Test
    void destinationsAndPlansAreListed() throws Exception {
        // contains() demands exactly these elements in this order, so an extra, missing or
        // reordered row fails the match.
        mvc.perform(get("/api/destinations"))
                .andExpect(jsonPath("$[*].container", contains("office-backups", "photo-archive")));
        mvc.perform(get("/api/plans"))
                .andExpect(jsonPath("$[*].name", contains("Documents", "Photos")));
    }

    @Test
    void deletingDestinationRemovesItsRowsAndKeepsTheOthers() throws Exception {
        // The counts cover only the rows of destination 2: two sessions with two history records,
        // one file and one folder.
        mvc.perform(delete("/api/destinations/2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.deleted").value("Azure / photo-archive"))
                .andExpect(jsonPath("$.sessionsRemoved").value(2))
                .andExpect(jsonPath("$.historyRecordsRemoved").value(2))
                .andExpect(jsonPath("$.filesRemoved").value(1))
                .andExpect(jsonPath("$.foldersRemoved").value(1));

        // Destination 1 keeps all three of its sessions; the only archive bunch and both
        // generations belonged to destination 2, so those tables end empty.
        assertThat(count("SELECT COUNT(*) FROM destination")).isEqualTo(1);
        assertThat(count("SELECT COUNT(*) FROM session_history WHERE destination_id = 1")).isEqualTo(3);
        assertThat(count("SELECT COUNT(*) FROM session_history")).isEqualTo(3);
        assertThat(count("SELECT COUNT(*) FROM history")).isEqualTo(3);
        assertThat(count("SELECT COUNT(*) FROM cloud_files")).isEqualTo(2);
        assertThat(count("SELECT COUNT(*) FROM cloud_file_versions")).isEqualTo(2);
        assertThat(count("SELECT COUNT(*) FROM cloud_folders")).isEqualTo(1);
        assertThat(count("SELECT COUNT(*) FROM archive_bunches")).isZero();
        assertThat(count("SELECT COUNT(*) FROM archive_generations")).isZero();

        // An id with no row answers 404.
        mvc.perform(delete("/api/destinations/99")).andExpect(status().isNotFound());
    }

    @Test
    void deletingPlanRemovesItsSessionsAndHistory() throws Exception {
        // plan-docs owns three sessions and three history records, so two of the five rows remain
        // in each table.
        mvc.perform(delete("/api/plans/plan-docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.deleted").value("Documents"))
                .andExpect(jsonPath("$.sessionsRemoved").value(3))
                .andExpect(jsonPath("$.historyRecordsRemoved").value(3));

        assertThat(count("SELECT COUNT(*) FROM plan_name")).isEqualTo(1);
        assertThat(count("SELECT COUNT(*) FROM session_history")).isEqualTo(2);
        assertThat(count("SELECT COUNT(*) FROM history")).isEqualTo(2);

        // An unknown plan id answers 404, as for destinations.
        mvc.perform(delete("/api/plans/unknown")).andExpect(status().isNotFound());
    }

    @Test
    void sessionsComeNewestFirstWithCappedPageSize() throws Exception {
        // A requested size of 500 is cut to 100, and the five sessions come highest id first.
        mvc.perform(get("/api/sessions").param("size", "500"))
                .andExpect(jsonPath("$.size").value(100))
                .andExpect(jsonPath("$.content[*].id", contains(5, 4, 3, 2, 1)));
        mvc.perform(get("/api/sessions/3"))
                .andExpect(jsonPath("$.errorMessage").value("Connection lost"));
        // Session 3 carries an error message; id 99 has no row and answers 404.
        mvc.perform(get("/api/sessions/99")).andExpect(status().isNotFound());
    }

    @Test
    void chartDataAggregatesMonthsPlansAndStorageGrowth() throws Exception {
        // Months come in ascending order, and the middle one holds one success and one failure
        // averaging 90.0; Photos holds the only failure, and storage growth spans two months.
        mvc.perform(get("/api/sessions/chart-data"))
                .andExpect(jsonPath("$.monthly[*].month", contains("2015-10", "2026-10", "2026-11")))
                .andExpect(jsonPath("$.monthly[1].success").value(1))
                .andExpect(jsonPath("$.monthly[1].failed").value(1))
                .andExpect(jsonPath("$.monthly[1].avgDuration").value(90.0))
                .andExpect(jsonPath("$.byPlan[*].planName", contains("Documents", "Photos")))
                .andExpect(jsonPath("$.byPlan[1].failed").value(1))
                .andExpect(jsonPath("$.totals.success").value(4))
                .andExpect(jsonPath("$.totals.failed").value(1))
                .andExpect(jsonPath("$.storageGrowth[*].cumulativeSize", contains(3500, 11500)))
                .andExpect(jsonPath("$.storageGrowth[1].versionCount").value(2));
    }

    @Test
    void filesArePagedAndVersionsComeNewestFirst() throws Exception {
        // With a page size of 2, the first page holds files 3 and 2, highest id first, while
        // totalElements still counts all three.
        mvc.perform(get("/api/files").param("size", "2"))
                .andExpect(jsonPath("$.totalElements").value(3))
                .andExpect(jsonPath("$.content[*].id", contains(3, 2)));
        // File 3 has versions 4 and 3, listed with the higher id first.
        mvc.perform(get("/api/files/3/versions"))
                .andExpect(jsonPath("$[*].id", contains(4, 3)));
    }

    @Test
    void historyFiltersByPlanOrSession() throws Exception {
        // With no filter all five history records count; planId narrows the list to records 5 and
        // 3, and sessionId 4 narrows it to its single record.
        mvc.perform(get("/api/history"))
                .andExpect(jsonPath("$.totalElements").value(5));
        mvc.perform(get("/api/history").param("planId", "plan-photos"))
                .andExpect(jsonPath("$.content[*].id", contains(5, 3)));
        mvc.perform(get("/api/history").param("sessionId", "4"))
                .andExpect(jsonPath("$.content[*].localPath", contains("C:\\Docs\\b.txt")));
    }

    @Test
    void archivesAndTheirGenerationsHighestNumberFirst() throws Exception {
        // The only bunch belongs to destination 2, and its generations list number 2 before number
        // 1.
        mvc.perform(get("/api/archives"))
                .andExpect(jsonPath("$[0].destinationId").value(2));
        mvc.perform(get("/api/archives/1/generations"))
                .andExpect(jsonPath("$[*].number", contains(2, 1)));
    }

    @Test
    void dbSizeGivesPageFiguresAndTableSizes() throws Exception {
        // 4096 is the SQLite default page size, and a file just built by the script is expected to
        // report no free bytes.
        mvc.perform(get("/api/db-size"))
                .andExpect(jsonPath("$.pageSize").value(4096))
                .andExpect(jsonPath("$.freeBytes").value(0))
                .andExpect(jsonPath("$.tables[*].name", hasItem("session_history")));
    }

    @Test
    void openApiDocumentIsServed() throws Exception {
        // The generated OpenAPI document must name the API in info.title.
        mvc.perform(get("/v3/api-docs"))
                .andExpect(jsonPath("$.info.title").value("Backup Viewer API"));
    }
}
