/*
 * Drives AuthFilter and the sign-in pages end to end through one MockHttpSession that all of a
 * test's requests share. Setting a password before each test turns sign-in on, and tests that must
 * be signed in post the login form with a token read from the login page.
 */
package com.cylerel.onlinebackup.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cylerel.onlinebackup.StandInDatabaseTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Sign-in, the gate and the API key, with a password and an API key set.
 */
class AuthFilterTest extends StandInDatabaseTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh session and no
     * sign-in carries over.
     */
    private final MockHttpSession session = new MockHttpSession();

    @BeforeEach
    void turnSignInOn() {
        // The current password is empty because the defaults set none.
        userConfig.changePassword("", "secret");
        userConfig.setApiKey("test-key-123");
    }

    @Test
    void gateRedirectsPagesAndRefusesApiUntilSignedInOrKeyed() throws Exception {
        // Without sign-in a page redirects and the API answers 401; the right X-API-Key header
        // passes with no session at all, and a wrong key is refused.
        mvc.perform(get("/").session(session)).andExpect(redirectedUrl("/login"));
        mvc.perform(get("/api/stats").session(session)).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/stats").header("X-API-Key", "test-key-123")).andExpect(status().isOk());
        mvc.perform(get("/api/stats").header("X-API-Key", "wrong")).andExpect(status().isUnauthorized());

        // Sign-in must give the session a new id, so an id known before sign-in does not belong to
        // the signed-in session.
        var idBeforeSignIn = session.getId();
        signIn();
        assertThat(session.getId()).isNotEqualTo(idBeforeSignIn);
        assertThat(session.getAttribute("authenticated")).isEqualTo(true);
        mvc.perform(get("/").session(session)).andExpect(status().isOk());
        mvc.perform(get("/api/stats").session(session)).andExpect(status().isOk());
    }

    @Test
    void apiKeyIsGeneratedShownOnceThenMaskedSetAndRemoved() throws Exception {
        signIn();
        // One token serves every post in this test because the session keeps it once it is set.
        var token = csrfToken(session, "/user");
        var generated = mvc.perform(post("/user/api-key").session(session).param("_csrf", token).param("action", "generate"))
                .andReturn().getResponse().getContentAsString();
        var key = userConfig.getApiKey();
        // The generated key replaces the key set before the test and is 43 characters long; only
        // this reply shows it in full.
        assertThat(key).hasSize(43).isNotEqualTo("test-key-123");
        assertThat(generated).contains("New API key generated", key);
        // Later pages show only the first four and last four characters around ****; substring(39)
        // of a 43-character key is its last four.
        mvc.perform(get("/user").session(session))
                .andExpect(content().string(containsString(key.substring(0, 4) + "****" + key.substring(39))))
                .andExpect(content().string(not(containsString(key))));

        // A chosen key is masked the same way: this 14-character key keeps its first four and last
        // four characters.
        mvc.perform(post("/user/api-key").session(session).param("_csrf", token)
                        .param("action", "set").param("apiKeyValue", "my-own-key-123"))
                .andExpect(content().string(containsString("my-o****-123")));
        mvc.perform(post("/user/api-key").session(session).param("_csrf", token).param("action", "remove"))
                .andExpect(content().string(containsString("API key removed.")));
        // An empty key is treated by hasApiKey in AuthFilter as no key at all.
        assertThat(userConfig.getApiKey()).isEmpty();
    }

    @Test
    void loginRefusesWrongPasswordOrMissingToken() throws Exception {
        // A wrong password and a missing _csrf field get the same message, so the reply does not
        // show which check failed.
        mvc.perform(post("/login").session(session).param("_csrf", csrfToken(session, "/login"))
                        .param("username", "admin").param("password", "wrong"))
                .andExpect(content().string(containsString("Invalid user name, password or request")));
        mvc.perform(post("/login").session(session).param("username", "admin").param("password", "secret"))
                .andExpect(content().string(containsString("Invalid user name, password or request")));
        assertThat(session.getAttribute("authenticated")).isNull();
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        // Setting the attribute by hand marks the session as signed in without posting the form.
        session.setAttribute("authenticated", true);
        mvc.perform(get("/logout").session(session)).andExpect(redirectedUrl("/login"));
        assertThat(session.isInvalid()).isTrue();
    }

    private void signIn() throws Exception {
        mvc.perform(post("/login").session(session).param("_csrf", csrfToken(session, "/login"))
                        .param("username", "admin").param("password", "secret"))
                .andExpect(redirectedUrl("/"));
    }
}
