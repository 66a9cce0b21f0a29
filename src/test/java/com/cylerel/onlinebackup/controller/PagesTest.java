/*
 * Renders each page and posts its forms without signing in, since AuthFilter lets everything
 * through while auth is off; each form post still needs the session's CSRF token. Settings changed
 * here go through UserConfigService, and the base class undoes them after each test.
 */
package com.cylerel.onlinebackup.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cylerel.onlinebackup.StandInDatabaseTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The pages and their forms with sign-in off, as it is by default.
 */
class PagesTest extends StandInDatabaseTest {

    private final MockHttpSession session = new MockHttpSession();

    @Test
    void pagesRenderWithTheirData() throws Exception {
        // 10.7 KB matches 11000 bytes, the total original size in the API test, divided by 1024:
        // 10.74, shown to one decimal.
        mvc.perform(get("/"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Documents")))
                .andExpect(content().string(containsString("10.7 KB")))
                .andExpect(content().string(containsString("2026-11-05 10:00:00")));
        mvc.perform(get("/about")).andExpect(content().string(containsString("SQLite database")));
        mvc.perform(get("/user")).andExpect(content().string(containsString("admin")));
        // The config page shows the database path, which the base class set to DB_FILE.
        mvc.perform(get("/config"))
                .andExpect(content().string(containsString(DB_FILE)));
    }

    @Test
    void changePasswordChecksConfirmationThenSaves() throws Exception {
        // Reading the page gives the session its token; an empty current password matches because
        // none is set yet.
        var token = csrfToken(session, "/user");
        mvc.perform(post("/user/password").session(session).param("_csrf", token)
                        .param("currentPassword", "").param("newPassword", "secret").param("confirmPassword", "other"))
                .andExpect(content().string(containsString("New passwords do not match.")));
        // A confirmation that differs leaves sign-in off, so nothing was saved.
        assertThat(userConfig.authEnabled()).isFalse();

        mvc.perform(post("/user/password").session(session).param("_csrf", token)
                        .param("currentPassword", "").param("newPassword", "secret").param("confirmPassword", "secret"))
                .andExpect(content().string(containsString("Password changed successfully.")));
        assertThat(userConfig.getAdminPassword()).isEqualTo("secret");
    }

    @Test
    void formsWithoutTheSessionTokenChangeNothing() throws Exception {
        // Reading the page puts a real token in the session, so the post fails on a wrong token
        // rather than a missing one; all five sessions remain, so cleanup did not run.
        csrfToken(session, "/config");
        mvc.perform(post("/config/cleanup-now").session(session).param("_csrf", "forged"))
                .andExpect(content().string(containsString("Invalid request. Please try again.")));
        assertThat(count("SELECT COUNT(*) FROM session_history")).isEqualTo(5);
    }

    @Test
    void databasePathMustNameAnExistingFileAndIsUsedByTheNextCall() throws Exception {
        var token = csrfToken(session, "/config");
        // A path to a file that does not exist is refused, and the message names that path.
        mvc.perform(post("/config/database").session(session).param("_csrf", token).param("sqlitePath", "missing.db"))
                .andExpect(content().string(containsString("File not found: missing.db")));

        var other = Path.of("other-backup.db");
        // The copy is taken while it still matches DB_FILE row for row.
        Files.copy(Path.of(DB_FILE), other, StandardCopyOption.REPLACE_EXISTING);
        try {
            // Only the copy keeps destination 2 from here on.
            jdbc.update("DELETE FROM destination WHERE id = 2");
            mvc.perform(post("/config/database").session(session).param("_csrf", token).param("sqlitePath", other.toString()))
                    .andExpect(content().string(containsString("Database path updated.")));
            // The deleted destination is back, so this request read the copy: the data source asks
            // for the URL each time it opens a connection.
            mvc.perform(get("/api/destinations"))
                    .andExpect(content().string(containsString("photo-archive")));
        } finally {
            // Deleting in finally keeps the copy from outliving a failed assertion.
            Files.deleteIfExists(other);
        }
    }

    @Test
    void cleanupSettingsAreCheckedSavedAndRunNow() throws Exception {
        var token = csrfToken(session, "/config");
        // Retention must lie between 1 and 120 months, and 0 falls below that range.
        mvc.perform(post("/config/cleanup").session(session).param("_csrf", token).param("retentionMonths", "0"))
                .andExpect(content().string(containsString("Retention period must be between 1 and 120 months.")));
        // A ticked checkbox sends on, so with it and 60 months both settings are saved.
        mvc.perform(post("/config/cleanup").session(session).param("_csrf", token)
                        .param("cleanupEnabled", "on").param("retentionMonths", "60"))
                .andExpect(content().string(containsString("Cleanup schedule enabled")));
        assertThat(userConfig.isCleanupEnabled()).isTrue();
        assertThat(userConfig.getCleanupRetentionMonths()).isEqualTo(60);

        // At 60 months only session 1 is old enough, and it goes along with its one history
        // record.
        mvc.perform(post("/config/cleanup-now").session(session).param("_csrf", token))
                .andExpect(content().string(containsString("Deleted 1 sessions and 1 history records older than 60 months.")));
        assertThat(count("SELECT COUNT(*) FROM session_history WHERE id = 1")).isZero();
        assertThat(count("SELECT COUNT(*) FROM history WHERE session_id = 1")).isZero();
    }
}
