/*
 * Holds the admin user, admin password, API key, SQLite path and cleanup settings, starting from
 * Spring-injected defaults and then replacing any that a properties file in the working directory
 * supplies. Spring runs init after injection, so defaults are always copied into the live fields
 * before the file is read. Each setter changes one volatile field and then rewrites the whole file
 * from all current fields, so every value, not only the changed one, overrides the defaults on the
 * next start. Getters read the fields directly without locking.
 */
package com.cylerel.onlinebackup.service;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserConfigService {

    private static final Logger log = LoggerFactory.getLogger(UserConfigService.class);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Relative path, so it resolves against the process working directory rather than any fixed
     * location.
     */
    private static final Path OVERRIDE_FILE = Path.of("user-config.properties");

    // Defaults from application.properties / env vars
    @Value("${app.admin-user:admin}")
    private String defaultAdminUser;

    /**
     * An empty default means no password, which authEnabled treats as not configured.
     */
    @Value("${app.admin-password:}")
    private String defaultAdminPassword;

    @Value("${app.api-key:}")
    private String defaultApiKey;

    @Value("${spring.datasource.url:}")
    private String defaultDatasourceUrl;

    // Runtime overrides (loaded from file)
    private volatile String adminUser;
    private volatile String adminPassword;
    private volatile String apiKey;
    private volatile String sqlitePath;
    private volatile boolean cleanupEnabled;
    /**
     * Stays 12 unless the override file or setCleanupSettings changes it, since no injected
     * property feeds it.
     */
    private volatile int cleanupRetentionMonths = 12;

    @PostConstruct
    void init() {
        this.adminUser = defaultAdminUser;
        this.adminPassword = defaultAdminPassword;
        this.apiKey = defaultApiKey;
        // Only the path part of the datasource URL is kept; getJdbcUrl rebuilds the full URL from
        // it.
        this.sqlitePath = extractSqlitePath(defaultDatasourceUrl);
        loadOverrides();
    }

    /**
     * For example "jdbc:sqlite:data/backup.db" gives "data/backup.db"; null or any non-SQLite URL
     * gives "".
     */
    private static String extractSqlitePath(String jdbcUrl) {
        if (jdbcUrl != null && jdbcUrl.startsWith("jdbc:sqlite:")) {
            return jdbcUrl.substring("jdbc:sqlite:".length());
        }
        return "";
    }

    /**
     * With no file the defaults stand; otherwise only keys present in the file replace them, and a
     * key with an empty value replaces the default with "".
     */
    private void loadOverrides() {
        if (!Files.exists(OVERRIDE_FILE)) {
            return;
        }
        try (InputStream in = Files.newInputStream(OVERRIDE_FILE)) {
            Properties props = new Properties();
            props.load(in);
            if (props.containsKey("admin-user")) {
                this.adminUser = props.getProperty("admin-user");
            }
            if (props.containsKey("admin-password")) {
                this.adminPassword = props.getProperty("admin-password");
            }
            if (props.containsKey("api-key")) {
                this.apiKey = props.getProperty("api-key");
            }
            if (props.containsKey("sqlite-path")) {
                this.sqlitePath = props.getProperty("sqlite-path");
            }
            if (props.containsKey("cleanup-enabled")) {
                this.cleanupEnabled = Boolean.parseBoolean(props.getProperty("cleanup-enabled"));
            }
            if (props.containsKey("cleanup-retention-months")) {
                try {
                    // An unparsable value such as "twelve" is ignored, keeping the previous value.
                    this.cleanupRetentionMonths = Integer.parseInt(props.getProperty("cleanup-retention-months"));
                } catch (NumberFormatException ignored) {}
            }
            log.info("Loaded user config overrides from {}", OVERRIDE_FILE.toAbsolutePath());
        } catch (IOException e) {
            log.warn("Failed to load user config overrides: {}", e.getMessage());
        }
    }

    /**
     * Synchronized so concurrent setters cannot interleave writes to the file; nulls are written
     * as "", so they come back as empty strings after a restart, and opening the stream replaces
     * the existing file contents.
     */
    private synchronized void saveOverrides() {
        Properties props = new Properties();
        props.setProperty("admin-user", adminUser != null ? adminUser : "");
        props.setProperty("admin-password", adminPassword != null ? adminPassword : "");
        props.setProperty("api-key", apiKey != null ? apiKey : "");
        props.setProperty("sqlite-path", sqlitePath != null ? sqlitePath : "");
        props.setProperty("cleanup-enabled", String.valueOf(cleanupEnabled));
        props.setProperty("cleanup-retention-months", String.valueOf(cleanupRetentionMonths));
        try (OutputStream out = Files.newOutputStream(OVERRIDE_FILE)) {
            props.store(out, "User config overrides - managed by application");
            log.info("Saved user config overrides to {}", OVERRIDE_FILE.toAbsolutePath());
        } catch (IOException e) {
            log.error("Failed to save user config overrides: {}", e.getMessage());
        }
    }

    /**
     * Authentication counts as on when either credential has non-whitespace text; blank or null
     * for both turns it off.
     */
    public boolean authEnabled() {
        return (adminPassword != null && !adminPassword.isBlank())
                || (apiKey != null && !apiKey.isBlank());
    }

    public String getAdminUser() {
        return adminUser;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSqlitePath() {
        return sqlitePath;
    }

    /**
     * An empty path yields just "jdbc:sqlite:".
     */
    public String getJdbcUrl() {
        return "jdbc:sqlite:" + (sqlitePath != null ? sqlitePath : "");
    }

    public void setSqlitePath(String path) {
        this.sqlitePath = path;
        saveOverrides();
    }

    public boolean isCleanupEnabled() {
        return cleanupEnabled;
    }

    public int getCleanupRetentionMonths() {
        return cleanupRetentionMonths;
    }

    public void setCleanupSettings(boolean enabled, int retentionMonths) {
        this.cleanupEnabled = enabled;
        this.cleanupRetentionMonths = retentionMonths;
        saveOverrides();
    }

    /**
     * Fails whenever the stored password is null, because the comparison returns false for null.
     */
    public boolean changePassword(String currentPassword, String newPassword) {
        if (!timeSafeEquals(adminPassword, currentPassword)) {
            return false;
        }
        this.adminPassword = newPassword;
        saveOverrides();
        return true;
    }

    public void setApiKey(String newApiKey) {
        this.apiKey = newApiKey;
        saveOverrides();
    }

    /**
     * 32 random bytes encode to a 43-character URL-safe key without padding; the key is stored and
     * persisted before being returned.
     */
    public String generateApiKey() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        setApiKey(key);
        return key;
    }

    /**
     * False if either side is null, even both; otherwise the UTF-8 bytes are compared with
     * MessageDigest.isEqual, whose running time does not depend on where the first difference
     * lies.
     */
    public boolean timeSafeEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
    }
}
