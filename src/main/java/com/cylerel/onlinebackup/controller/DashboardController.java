/*
 * Renders the dashboard from the statistics and plan-name map of BackupStatsService, adding the
 * authentication flag and the session's CSRF token so forms on the page can post back to
 * AuthController handlers.
 */
package com.cylerel.onlinebackup.controller;

import com.cylerel.onlinebackup.dto.BackupStats;
import com.cylerel.onlinebackup.service.BackupStatsService;
import com.cylerel.onlinebackup.service.UserConfigService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DashboardController {

    private final BackupStatsService statsService;
    private final UserConfigService userConfig;

    public DashboardController(BackupStatsService statsService, UserConfigService userConfig) {
        this.statsService = statsService;
        this.userConfig = userConfig;
    }

    @GetMapping("/")
    public String dashboard(HttpServletRequest request, Model model) {
        BackupStats stats = statsService.getStats();
        model.addAttribute("stats", stats);
        // The service object itself goes into the model so the template can call its methods while
        // rendering.
        model.addAttribute("svc", statsService);
        model.addAttribute("planNames", statsService.getPlanNameMap());
        model.addAttribute("authEnabled", userConfig.authEnabled());
        // No session is created here; without one the token attribute is an empty string.
        HttpSession session = request.getSession(false);
        var csrfToken = session != null ? (String) session.getAttribute("csrfToken") : null;
        model.addAttribute("csrfToken", csrfToken != null ? csrfToken : "");
        return "dashboard";
    }
}
