/*
 * Calls CleanupService.scheduledCleanup directly after setting the cleanup switch and the
 * retention through UserConfigService; the switch alone decides whether any rows go.
 */
package com.cylerel.onlinebackup.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.cylerel.onlinebackup.StandInDatabaseTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CleanupServiceTest extends StandInDatabaseTest {

    @Autowired
    private CleanupService cleanupService;

    @Test
    void scheduledRunDeletesOldSessionsWithTheirHistoryWhenEnabled() {
        // At 60 months only session 1 is old enough, so four of the five sessions remain and the
        // run's result text reports the counts.
        userConfig.setCleanupSettings(true, 60);

        cleanupService.scheduledCleanup();

        assertThat(count("SELECT COUNT(*) FROM session_history WHERE id = 1")).isZero();
        assertThat(count("SELECT COUNT(*) FROM history WHERE session_id = 1")).isZero();
        assertThat(count("SELECT COUNT(*) FROM session_history")).isEqualTo(4);
        assertThat(cleanupService.getLastRunResult())
                .isEqualTo("Deleted 1 sessions and 1 history records older than 60 months.");
    }

    @Test
    void scheduledRunDeletesNothingWhenDisabled() {
        // With the switch off, the run leaves all five sessions and all five history records even
        // at the same retention.
        userConfig.setCleanupSettings(false, 60);

        cleanupService.scheduledCleanup();

        assertThat(count("SELECT COUNT(*) FROM session_history")).isEqualTo(5);
        assertThat(count("SELECT COUNT(*) FROM history")).isEqualTo(5);
    }
}
