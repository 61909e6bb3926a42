/*
 * Drives the web front end through WebtopServer.Browser, where each Browser instance holds its own
 * login across calls. The tests cover the login page, login results, saved global settings, a
 * compressed error page, password change, server time, the theme stylesheet, the update poll and
 * logout. Every test logs in as the same admin, so those that change shared state (the start
 * service, the encoding preference, the password or extra accounts) set it back afterwards. Most
 * do this in finally blocks. `saveStartService` is the helper they use to post the global settings
 * form.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.WebtopServer.Browser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

/** Log in, home, settings, password, server time, logout, the stylesheet and the poll. */
public class StartTest {

    @Test
    public void loginPageShowsTheTrialDaysLeft() throws Exception {
        String page = new Browser().get("PG=HOME");
        assertTrue(page, page.contains("days left in the trial"));
        assertTrue(page, page.contains("name=\"USERNAME\""));
    }

    @Test
    public void adminLandsOnTheAdminHomeAndAWrongPasswordIsRefused() throws Exception {
        assertTrue(new Browser().login("admin", "wrong").contains("invalid username / password"));
        Browser admin = new Browser();
        assertTrue(admin.login("admin", "admin").contains("administration"));
        assertTrue(admin.get("PG=HOME").contains("PG=CHECK_EMAIL"));
    }

    @Test
    public void aDeactivatedAccountIsRefused() throws Exception {
        // Called only to make sure the server and its database are up before the direct JDBC
        // connection; its return value is not used.
        WebtopServer.start();
        try (Connection con = DriverManager.getConnection(WebtopServer.DB_URL, "webtop", "user1234");
             Statement st = con.createStatement()) {
            st.executeUpdate("insert into ACCOUNT (ACCOUNT_ID, USERNAME, PASSWORD, STATUS, ADMIN) values (900, 'gone', "
                + "'503387da0794107167c017bed4395fc46f53d994f0d75ca83a7ab8311ad68f22', 'I', 'N')");
            assertTrue(new Browser().login("gone", "admin").contains("deactivated"));
            st.executeUpdate("delete from ACCOUNT where ACCOUNT_ID = 900");
        }
    }

    @Test
    public void aSavedStartServiceIsAppliedToHome() throws Exception {
        Browser user = new Browser();
        user.login("admin", "admin");
        assertTrue(saveStartService(user, "N").contains("successfully updated"));
        // Home follows the saved start service at once in the same session and again after a fresh
        // login, so the value is stored rather than kept only in the session.
        assertTrue(user.get("PG=HOME").contains("<h2>Notes</h2>"));
        Browser again = new Browser();
        again.login("admin", "admin");
        assertTrue(again.get("PG=HOME").contains("<h2>Notes</h2>"));
        assertTrue(again.get("PG=SETTINGS&TYPE=GLOBAL&TEMPLATE=/settings.vm").contains("value=\"20\""));
        // Sets admin's start service back to E, the value the other tests' home page checks
        // expect.
        saveStartService(user, "E");
    }

    /**
     * Reloads the settings page first to copy its hidden ID field out with a regex. If the page
     * has no such field, replaceAll returns the whole page unchanged and that text is posted as
     * the ID. Extra name/value pairs in more go after the fixed fields, which is how the compress
     * test adds S_ENCODING_PREF.
     */
    static String saveStartService(Browser user, String service, String... more) throws Exception {
        String page = user.get("PG=SETTINGS&TYPE=GLOBAL&TEMPLATE=/settings.vm");
        String[] f = {"PG", "SETTINGS", "ACTION", "SAVE", "TYPE", "GLOBAL", "TEMPLATE", "/settings.vm",
            "ID", page.replaceAll("(?s).*name=\"ID\" value=\"(\\d*)\".*", "$1"), "S_STARTUP_SERVICE", service,
            "S_ROWS_TO_DISPLAY", "20", "S_REFRESH_RATE", "30", "S_TIMEZONE", "GMT"};
        // post takes one flat array that alternates field names and values.
        return user.post("/servlet/Webtop", Stream.concat(Arrays.stream(f), Arrays.stream(more)).toArray(String[]::new));
    }

    @Test
    public void settingsSavedWithAnotherAccountsIDLeaveThemAlone() throws Exception {
        Browser admin = new Browser();
        admin.login("admin", "admin");
        saveStartService(admin, "E");
        // Admin's settings ID, extracted the same way as in saveStartService.
        String id = admin.get("PG=SETTINGS&TYPE=GLOBAL&TEMPLATE=/settings.vm").replaceAll("(?s).*name=\"ID\" value=\"(\\d*)\".*", "$1");
        try {
            // A new account posts a save that carries admin's ID; afterwards admin's page must
            // still show that same ID.
            AdminTest.newUser(admin, "stother").post("/servlet/Webtop", "PG", "SETTINGS", "ACTION", "SAVE", "TYPE", "GLOBAL",
                "TEMPLATE", "/settings.vm", "ID", id, "S_STARTUP_SERVICE", "N", "S_ROWS_TO_DISPLAY", "7");
            assertTrue(admin.get("PG=SETTINGS&TYPE=GLOBAL&TEMPLATE=/settings.vm").contains("name=\"ID\" value=\"" + id + "\""));
        } finally {
            AdminTest.deleteUsers(admin, "stother");
        }
    }

    @Test
    public void aCompressedPageThatFailsGivesAPlainErrorPage() throws Exception {
        Browser user = new Browser();
        user.login("admin", "admin");
        // Turns on compressed output for admin before the failing request is made.
        saveStartService(user, "E", "S_ENCODING_PREF", "COMPRESS");
        try {
            Browser gz = new Browser();
            // Logs the gz browser in with a hand-built POST so the Accept-Encoding header is
            // present from the first request.
            gz.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/Webtop")).header("Accept-Encoding", "gzip")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("USERNAME=admin&PASSWORD=admin")));
            // Sent through the underlying http client rather than get, so the gzip header can be
            // set and the raw body decoded as ISO-8859-1; a gzip body would not start with <html>.
            HttpResponse<String> res = gz.http.send(HttpRequest.newBuilder(URI.create(WebtopServer.start()
                + "/servlet/Webtop?PG=SETTINGS&TYPE=GLOBAL&TEMPLATE=/nosuch.vm")).header("Accept-Encoding", "gzip").build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
            // A missing template must give an uncompressed page that starts with <html> and names
            // the template.
            assertFalse(res.headers().firstValue("Content-Encoding").isPresent());
            assertTrue(res.body(), res.body().startsWith("<html>") && res.body().contains("nosuch.vm"));
        } finally {
            // Saves again with start service E and without S_ENCODING_PREF.
            saveStartService(user, "E");
        }
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() throws Exception {
        Browser user = new Browser();
        user.login("admin", "admin");
        // The form carries only the new password, for the account that is logged in.
        user.post("/servlet/Webtop", "PG", "CHANGE_PASSWORD", "NEW_PASSWORD", "secret");
        try {
            assertTrue(new Browser().login("admin", "admin").contains("invalid username / password"));
            assertTrue(new Browser().login("admin", "secret").contains("administration"));
        } finally {
            // Restores admin/admin, which every other test logs in with.
            user.post("/servlet/Webtop", "PG", "CHANGE_PASSWORD", "NEW_PASSWORD", "admin");
        }
    }

    @Test
    public void serverTimeStylesheetPollAndLogout() throws Exception {
        Browser user = new Browser();
        user.login("admin", "admin");
        assertTrue(user.get("PG=SERVER_TIME").contains("refresh"));
        // The theme servlet's output is checked only for containing a brace.
        assertTrue(user.send(java.net.http.HttpRequest.newBuilder(
            java.net.URI.create(WebtopServer.start() + "/servlet/ThemeServlet"))).contains("{"));
        user.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(WebtopServer.start() + "/servlet/WebtopUpdate")));
        // status holds the code of the last request, which here is the poll.
        assertEquals(200, user.status);
        user.get("PG=LOGOUT");
        // After logout the same browser gets the login form again.
        assertTrue(user.get("PG=HOME").contains("name=\"USERNAME\""));
    }
}
