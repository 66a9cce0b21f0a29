/*
 * Subclasses share one Spring context and reach it three ways: mvc for requests, jdbc for checking
 * rows, and userConfig for changing settings directly. The spring.datasource.url property points
 * at DB_FILE, a path relative to the working directory, so the script and the program use the same
 * file.
 */
package com.cylerel.onlinebackup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.cylerel.onlinebackup.service.UserConfigService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the whole program on a fresh database built from stubs/backup-db.sql before each test, and
 * puts the user config back to its defaults after each, with no user-config.properties left behind.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(properties = "spring.datasource.url=jdbc:sqlite:" + StandInDatabaseTest.DB_FILE)
public abstract class StandInDatabaseTest {

    protected static final String DB_FILE = "test-backup.db";
    /**
     * Captures the value attribute that directly follows name="_csrf"; a field whose attributes
     * come in another order would not match.
     */
    private static final Pattern CSRF_FIELD = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");
    /**
     * Resolves to basedir/stubs/backup-db.sql, or to ../stubs/backup-db.sql when the basedir
     * system property is unset.
     */
    private static final Path STAND_IN_SQL = Path.of(System.getProperty("basedir", ".."), "stubs", "backup-db.sql");

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected UserConfigService userConfig;

    @BeforeEach
    void buildDatabase() throws Exception {
        // Deleting first makes the script run on an empty file, so rows that an earlier test added
        // or removed do not carry over.
        Files.deleteIfExists(Path.of(DB_FILE));
        // Opens its own connection, and the try block closes it before any request of the test
        // runs.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE)) {
            ScriptUtils.executeSqlScript(conn, new FileSystemResource(STAND_IN_SQL));
        }
    }

    @AfterEach
    void resetUserConfig() throws Exception {
        // The file is deleted before init runs, so init finds no saved settings and takes the
        // defaults, such as sign-in off.
        Files.deleteIfExists(Path.of("user-config.properties"));
        ReflectionTestUtils.invokeMethod(userConfig, "init");
    }

    protected long count(String sql) {
        return jdbc.queryForObject(sql, Long.class);
    }

    /** The CSRF token of a page's form, read from the page as a browser would. */
    protected String csrfToken(MockHttpSession session, String page) throws Exception {
        String html = mvc.perform(get(page).session(session)).andReturn().getResponse().getContentAsString();
        Matcher field = CSRF_FIELD.matcher(html);
        assertThat(field.find()).as("CSRF field on " + page).isTrue();
        return field.group(1);
    }
}
