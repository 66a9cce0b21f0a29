/*
 * Handles login and logout, the user settings page (admin password and API key) and the config
 * page (SQLite database path and cleanup schedule). Each POST form handler first compares its
 * optional _csrf parameter with the session's csrfToken attribute and, on mismatch or absence,
 * re-renders its page with an error instead of acting. Tokens come from generateCsrfToken and are
 * stored in the session by the login handlers; GET pages and the populate helpers only read them
 * back into the model. Settings are read and written through UserConfigService, and cleanup runs
 * go through CleanupService.
 */
package com.cylerel.onlinebackup.controller;

import com.cylerel.onlinebackup.service.CleanupService;
import com.cylerel.onlinebackup.service.UserConfigService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController {

    /**
     * One shared generator is used for every token, so none is created per request.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final UserConfigService userConfig;
    private final CleanupService cleanupService;

    public AuthController(UserConfigService userConfig, CleanupService cleanupService) {
        this.userConfig = userConfig;
        this.cleanupService = cleanupService;
    }

    @GetMapping("/login")
    public String loginPage(HttpSession session, Model model) {
        // With authentication turned off there is nothing to log into, so the login page sends the
        // visitor to the dashboard instead.
        if (!userConfig.authEnabled()) return "redirect:/";
        // The same token goes into the session for the later POST check and into the model so the
        // form can submit it.
        var csrfToken = generateCsrfToken();
        session.setAttribute("csrfToken", csrfToken);
        model.addAttribute("csrfToken", csrfToken);
        return "login";
    }

    @PostMapping("/login")
    public String login(@RequestParam String username,
                        @RequestParam String password,
                        @RequestParam(name = "_csrf", required = false) String csrf,
                        HttpServletRequest request, HttpSession session, Model model) {
        var sessionCsrf = (String) session.getAttribute("csrfToken");
        // Both sides are null-checked first: the form field is optional, and a session that never
        // visited the login page has no token.
        if (sessionCsrf == null || csrf == null || !userConfig.timeSafeEquals(sessionCsrf, csrf)) {
            model.addAttribute("error", true);
            // A failed attempt gets a fresh token, so the re-rendered form carries a value that
            // matches the session again.
            var newToken = generateCsrfToken();
            session.setAttribute("csrfToken", newToken);
            model.addAttribute("csrfToken", newToken);
            return "login";
        }

        var adminPassword = userConfig.getAdminPassword();
        // A missing or blank admin password rejects every login, so an unset password cannot be
        // matched by an empty password field.
        if (adminPassword == null || adminPassword.isBlank()
                || !userConfig.timeSafeEquals(userConfig.getAdminUser(), username)
                || !userConfig.timeSafeEquals(adminPassword, password)) {
            model.addAttribute("error", true);
            var newToken = generateCsrfToken();
            session.setAttribute("csrfToken", newToken);
            model.addAttribute("csrfToken", newToken);
            return "login";
        }

        // This session flag is the only login state kept. The token is not put in the model
        // because the dashboard reads it from the session. The session id is changed first, so an
        // id known before login does not become a signed-in session.
        request.changeSessionId();
        session.setAttribute("authenticated", true);
        // Rotate CSRF token after successful login
        var newToken = generateCsrfToken();
        session.setAttribute("csrfToken", newToken);
        return "redirect:/";
    }

    @GetMapping("/logout")
    public String logout(HttpSession session) {
        // Invalidating drops both the authenticated flag and the CSRF token, so the next login
        // starts from a new session.
        session.invalidate();
        return "redirect:/login";
    }

    @GetMapping("/user")
    public String userPage(HttpServletRequest request, Model model) {
        // getSession(false) does not create a session; with none, the model gets an empty token
        // and any form post from the page fails the CSRF check.
        var session = request.getSession(false);
        var csrfToken = session != null ? (String) session.getAttribute("csrfToken") : null;
        model.addAttribute("csrfToken", csrfToken != null ? csrfToken : "");
        model.addAttribute("authEnabled", userConfig.authEnabled());
        model.addAttribute("adminUser", userConfig.getAdminUser());
        var apiKey = userConfig.getApiKey();
        // An empty string counts as no key, which is what the remove action stores.
        model.addAttribute("hasApiKey", apiKey != null && !apiKey.isBlank());
        model.addAttribute("maskedApiKey", maskApiKey(apiKey));
        return "user";
    }

    @PostMapping("/user/password")
    public String changePassword(@RequestParam String currentPassword,
                                 @RequestParam String newPassword,
                                 @RequestParam String confirmPassword,
                                 @RequestParam(name = "_csrf", required = false) String csrf,
                                 HttpServletRequest request, Model model) {
        var session = request.getSession(false);
        var sessionCsrf = session != null ? (String) session.getAttribute("csrfToken") : null;
        if (sessionCsrf == null || csrf == null || !userConfig.timeSafeEquals(sessionCsrf, csrf)) {
            return populateUserModel(model, session, "passwordError", "Invalid request. Please try again.");
        }

        // Checks run in order: CSRF, blank, mismatch, then the stored password, so changePassword
        // is called only with a non-blank, confirmed new password.
        if (newPassword == null || newPassword.isBlank()) {
            return populateUserModel(model, session, "passwordError", "New password cannot be blank.");
        }
        // newPassword is known non-null here, so calling equals on it is fine even if
        // confirmPassword is null.
        if (!newPassword.equals(confirmPassword)) {
            return populateUserModel(model, session, "passwordError", "New passwords do not match.");
        }
        // A false result from changePassword is reported to the user as a wrong current password.
        if (!userConfig.changePassword(currentPassword, newPassword)) {
            return populateUserModel(model, session, "passwordError", "Current password is incorrect.");
        }
        return populateUserModel(model, session, "passwordSuccess", "Password changed successfully.");
    }

    @PostMapping("/user/api-key")
    public String changeApiKey(@RequestParam String action,
                               @RequestParam(required = false) String apiKeyValue,
                               @RequestParam(name = "_csrf", required = false) String csrf,
                               HttpServletRequest request, Model model) {
        var session = request.getSession(false);
        var sessionCsrf = session != null ? (String) session.getAttribute("csrfToken") : null;
        if (sessionCsrf == null || csrf == null || !userConfig.timeSafeEquals(sessionCsrf, csrf)) {
            return populateUserModel(model, session, "apiKeyError", "Invalid request. Please try again.");
        }

        // Each branch re-renders the user page with either an apiKeySuccess or an apiKeyError
        // message; an unrecognised action changes nothing.
        return switch (action) {
            case "generate" -> {
                var newKey = userConfig.generateApiKey();
                // revealedApiKey is set only in this branch, so the full key appears only in the
                // response to generate; later views show the masked form.
                model.addAttribute("revealedApiKey", newKey);
                yield populateUserModel(model, session, "apiKeySuccess", "New API key generated. Copy it now — it won't be shown again.");
            }
            case "set" -> {
                if (apiKeyValue == null || apiKeyValue.isBlank()) {
                    yield populateUserModel(model, session, "apiKeyError", "API key cannot be blank.");
                }
                userConfig.setApiKey(apiKeyValue);
                yield populateUserModel(model, session, "apiKeySuccess", "API key updated successfully.");
            }
            case "remove" -> {
                // Removal stores an empty string, which the user page then shows as no key and an
                // empty mask.
                userConfig.setApiKey("");
                yield populateUserModel(model, session, "apiKeySuccess", "API key removed.");
            }
            default -> populateUserModel(model, session, "apiKeyError", "Unknown action.");
        };
    }

    @GetMapping("/about")
    public String aboutPage(Model model) {
        // Only the auth flag is needed, presumably for the page layout; no token or settings are
        // read.
        model.addAttribute("authEnabled", userConfig.authEnabled());
        return "about";
    }

    // ── Config (SQLite DB path) ───────────────────────────────────────────

    @GetMapping("/config")
    public String configPage(HttpServletRequest request, Model model) {
        var session = request.getSession(false);
        var csrfToken = session != null ? (String) session.getAttribute("csrfToken") : null;
        model.addAttribute("csrfToken", csrfToken != null ? csrfToken : "");
        model.addAttribute("authEnabled", userConfig.authEnabled());
        model.addAttribute("sqlitePath", userConfig.getSqlitePath());
        // dbExists is computed from the stored path on every render, so it reflects the file
        // system at that moment.
        model.addAttribute("dbExists", dbFileExists(userConfig.getSqlitePath()));
        model.addAttribute("cleanupEnabled", userConfig.isCleanupEnabled());
        model.addAttribute("retentionMonths", userConfig.getCleanupRetentionMonths());
        model.addAttribute("lastCleanupResult", cleanupService.getLastRunResult());
        return "config";
    }

    @PostMapping("/config/database")
    public String changeDatabasePath(@RequestParam String sqlitePath,
                                     @RequestParam(name = "_csrf", required = false) String csrf,
                                     HttpServletRequest request, Model model) {
        var session = request.getSession(false);
        var sessionCsrf = session != null ? (String) session.getAttribute("csrfToken") : null;
        if (sessionCsrf == null || csrf == null || !userConfig.timeSafeEquals(sessionCsrf, csrf)) {
            return populateConfigModel(model, session, "dbError", "Invalid request. Please try again.");
        }

        if (sqlitePath == null || sqlitePath.isBlank()) {
            return populateConfigModel(model, session, "dbError", "Database path cannot be empty.");
        }

        // The path must name an existing regular file; a directory or missing file is refused and
        // the stored path stays unchanged.
        if (!dbFileExists(sqlitePath)) {
            return populateConfigModel(model, session, "dbError",
                    "File not found: " + sqlitePath + ". Please check the path and try again.");
        }

        userConfig.setSqlitePath(sqlitePath);
        return populateConfigModel(model, session, "dbSuccess",
                "Database path updated. New connections will use the updated path.");
    }

    // ── Cleanup schedule settings ───────────────────────────────────

    @PostMapping("/config/cleanup")
    public String saveCleanupSettings(@RequestParam(required = false) String cleanupEnabled,
                                      @RequestParam int retentionMonths,
                                      @RequestParam(name = "_csrf", required = false) String csrf,
                                      HttpServletRequest request, Model model) {
        var session = request.getSession(false);
        var sessionCsrf = session != null ? (String) session.getAttribute("csrfToken") : null;
        if (sessionCsrf == null || csrf == null || !userConfig.timeSafeEquals(sessionCsrf, csrf)) {
            return populateConfigModel(model, session, "cleanupError", "Invalid request. Please try again.");
        }

        // The range is inclusive, so 1 and 120 are accepted; retentionMonths is an int, so
        // non-numeric input fails binding before this method runs.
        if (retentionMonths < 1 || retentionMonths > 120) {
            return populateConfigModel(model, session, "cleanupError",
                    "Retention period must be between 1 and 120 months.");
        }

        // An unchecked HTML checkbox sends no parameter, giving null here, and the default
        // checkbox value is "on", so only a checked box enables cleanup.
        var enabled = "on".equals(cleanupEnabled);
        userConfig.setCleanupSettings(enabled, retentionMonths);
        // The schedule wording is fixed text in this message; it is not read from the cleanup
        // service.
        var status = enabled ? "enabled (every day at 2:00 AM UTC)" : "disabled";
        return populateConfigModel(model, session, "cleanupSuccess",
                "Cleanup schedule " + status + ", retention: " + retentionMonths + " months.");
    }

    @PostMapping("/config/cleanup-now")
    public String runCleanupNow(@RequestParam(name = "_csrf", required = false) String csrf,
                                HttpServletRequest request, Model model) {
        var session = request.getSession(false);
        var sessionCsrf = session != null ? (String) session.getAttribute("csrfToken") : null;
        if (sessionCsrf == null || csrf == null || !userConfig.timeSafeEquals(sessionCsrf, csrf)) {
            return populateConfigModel(model, session, "cleanupError", "Invalid request. Please try again.");
        }

        // The run uses the stored retention months, not a form value, and its returned text is
        // shown as the success message.
        var result = cleanupService.runCleanup(userConfig.getCleanupRetentionMonths());
        return populateConfigModel(model, session, "cleanupSuccess", result);
    }

    /**
     * Rebuilds the same attributes as configPage and adds one message under msgKey, so POST
     * handlers can return the config view directly.
     */
    private String populateConfigModel(Model model, HttpSession session,
                                        String msgKey, String msgValue) {
        var csrfToken = session != null ? (String) session.getAttribute("csrfToken") : null;
        model.addAttribute("csrfToken", csrfToken != null ? csrfToken : "");
        model.addAttribute("authEnabled", userConfig.authEnabled());
        model.addAttribute("sqlitePath", userConfig.getSqlitePath());
        model.addAttribute("dbExists", dbFileExists(userConfig.getSqlitePath()));
        model.addAttribute("cleanupEnabled", userConfig.isCleanupEnabled());
        model.addAttribute("retentionMonths", userConfig.getCleanupRetentionMonths());
        model.addAttribute("lastCleanupResult", cleanupService.getLastRunResult());
        model.addAttribute(msgKey, msgValue);
        return "config";
    }

    private static boolean dbFileExists(String path) {
        // Blank or null paths short-circuit to false before Path.of is called; for example "" is
        // false and an existing directory is false.
        return path != null && !path.isBlank() && Files.isRegularFile(Path.of(path));
    }

    /**
     * Mirrors userPage's attributes and adds one message under msgKey.
     */
    private String populateUserModel(Model model, HttpSession session,
                                      String msgKey, String msgValue) {
        var csrfToken = session != null ? (String) session.getAttribute("csrfToken") : null;
        model.addAttribute("csrfToken", csrfToken != null ? csrfToken : "");
        model.addAttribute("authEnabled", userConfig.authEnabled());
        model.addAttribute("adminUser", userConfig.getAdminUser());
        var apiKey = userConfig.getApiKey();
        model.addAttribute("hasApiKey", apiKey != null && !apiKey.isBlank());
        model.addAttribute("maskedApiKey", maskApiKey(apiKey));
        model.addAttribute(msgKey, msgValue);
        return "user";
    }

    private static String maskApiKey(String key) {
        if (key == null || key.isBlank()) return "";
        // Short keys show only their last two characters: "abcdef" becomes "****ef", and "x" uses
        // Math.max to start at 0, giving "****x".
        if (key.length() <= 8) return "****" + key.substring(Math.max(0, key.length() - 2));
        // Longer keys keep four characters at each end: "abcdefghijkl" becomes "abcd****ijkl".
        return key.substring(0, 4) + "****" + key.substring(key.length() - 4);
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the token can
     * sit in a form field unchanged.
     */
    static String generateCsrfToken() {
        var bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
