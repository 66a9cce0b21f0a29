package com.cylerel.onlinebackup.controller;

import com.cylerel.onlinebackup.service.UserConfigService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The sign-in gate. With auth on, a request passes when its session is signed in or its X-API-Key
 * header holds the API key; otherwise /api answers 401 and pages redirect to /login. A page request
 * that passes gets a CSRF token in its session, which the forms post back.
 */
@Component
public class AuthFilter extends OncePerRequestFilter {

    private final UserConfigService userConfig;

    public AuthFilter(UserConfigService userConfig) {
        this.userConfig = userConfig;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        var path = request.getRequestURI().substring(request.getContextPath().length());
        var isApi = path.startsWith("/api/");
        if (!userConfig.authEnabled() || path.equals("/login") || path.equals("/logout")
                || isSignedIn(request) || hasApiKey(request)) {
            if (!isApi) {
                HttpSession session = request.getSession();
                if (session.getAttribute("csrfToken") == null) {
                    session.setAttribute("csrfToken", AuthController.generateCsrfToken());
                }
            }
            chain.doFilter(request, response);
        } else if (isApi) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            response.sendRedirect(request.getContextPath() + "/login");
        }
    }

    private static boolean isSignedIn(HttpServletRequest request) {
        var session = request.getSession(false);
        return session != null && Boolean.TRUE.equals(session.getAttribute("authenticated"));
    }

    private boolean hasApiKey(HttpServletRequest request) {
        var apiKey = userConfig.getApiKey();
        return apiKey != null && !apiKey.isBlank()
                && userConfig.timeSafeEquals(apiKey, request.getHeader("X-API-Key"));
    }
}
