/*
 * Builds one test environment per JVM and serves it. start() wipes target/testdb and creates a
 * Mckoi database from sql/webtop.sql. It then writes a copy of webtop.properties that points at
 * that database into target/test-classes and runs htdocs in an embedded Jetty on a free port.
 * column() and sql() query the same database directly, and Browser sends HTTP requests to the
 * server. Both call start() first, so they work in any order.
 */
package com.fenvivik.webtop;

import com.mckoi.tools.JDBCScriptTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** Test harness: a fresh database from sql/webtop.sql, the real htdocs in an embedded Jetty, and a browser-like client. */
public class WebtopServer {

    /**
     * The first connection adds ?create=true to this URL to create the database.
     */
    public static final String DB_URL = "jdbc:mckoi:local://./target/testdb/embedded_db.conf";
    private static Server server;
    private static String base;

    public static synchronized String start() throws Exception {
        // Later calls return the same base and do not rebuild the database, so data left by
        // earlier tests stays.
        if (server != null) return base;
        File dir = new File("target/testdb");
        // Removes the previous run's database so the script runs on an empty store.
        deleteAll(dir);
        dir.mkdirs();
        // Used as tempFileLocation below.
        new File("target/tmp").mkdirs();
        Files.copy(new File("sql/embedded_db.conf").toPath(), new File(dir, "embedded_db.conf").toPath());
        // Loads the Mckoi driver so that DriverManager can find it for DB_URL.
        Class.forName("com.mckoi.JDBCDriver");
        StringWriter log = new StringWriter();
        try (FileReader in = new FileReader("sql/webtop.sql")) {
            // The script's output goes to log, and every connection the tool returns is closed.
            Connection[] cons = new JDBCScriptTool(in, new PrintWriter(log)).evaluate(
                DriverManager.getConnection(DB_URL + "?create=true", "webtop", "user1234"), DB_URL, "webtop", "user1234");
            for (Connection c : cons) c.close();
        }
        // Script errors show up in the log text rather than as exceptions; server is still null
        // here, so a later call tries again.
        if (log.toString().contains("Error")) throw new IllegalStateException(log.toString());

        Properties props = new Properties();
        // Starts from the web app's real settings and overrides only the database, the temp
        // folder, the sharing and IM switches and the log files.
        try (FileInputStream in = new FileInputStream("htdocs/WEB-INF/classes/webtop.properties")) {
            props.load(in);
        }
        props.setProperty("jdbcURL", DB_URL);
        props.setProperty("tempFileLocation", "target/tmp/");
        props.setProperty("acceptRemoteSharingRequests", "1");
        props.setProperty("acceptRemoteIMRequests", "1");
        for (String key : new String[] {"accessLog", "debugLog", "errorLog", "dblog"})
            props.setProperty(key, "target/logs/" + key + ".log");
        // Lands on the test class path; with parent-first loading set below, the web app looks
        // there before htdocs/WEB-INF/classes.
        try (FileOutputStream out = new FileOutputStream("target/test-classes/webtop.properties")) {
            props.store(out, "test copy of htdocs/WEB-INF/classes/webtop.properties");
        }

        // Port 0 lets the operating system choose a free port, which is read back from the
        // connector below.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("htdocs", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return base;
    }

    /** SQL on the test database: the first column of each row of a query; an update gives none */
    public static List<String> column(String sql) throws Exception {
        start();
        List<String> values = new ArrayList<String>();
        try (Connection con = DriverManager.getConnection(DB_URL, "webtop", "user1234"); Statement st = con.createStatement()) {
            // Only SQL starting with lower-case "select" is run as a query; anything else is run
            // as an update and gives an empty list.
            if (!sql.startsWith("select")) {
                st.executeUpdate(sql);
                return values;
            }
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) values.add(rs.getString(1));
        }
        return values;
    }

    /** the first value of a query, or null */
    public static String sql(String sql) throws Exception {
        List<String> values = column(sql);
        // Null when the query returns no rows.
        return values.isEmpty() ? null : values.get(0);
    }

    static void deleteAll(File f) {
        File[] kids = f.listFiles();
        // listFiles() gives null for a plain file or a missing path, so those are simply deleted;
        // failed deletes are ignored.
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }

    /** A browser: keeps its cookies, sends an Accept header. */
    public static class Browser {
        /**
         * Each Browser's own CookieManager keeps its session cookie across requests and does not
         * share it with other Browsers.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String accept = "text/html";
        /**
         * The status code of the last response.
         */
        public int status;

        public String get(String query) throws Exception {
            // The query is appended as given, so the caller must encode it.
            return send(HttpRequest.newBuilder(URI.create(start() + "/servlet/Webtop?" + query)).GET());
        }

        public String post(String path, String... pairs) throws Exception {
            StringBuilder b = new StringBuilder();
            // The arguments alternate name and value; only values are URL-encoded, for example
            // "line & two" becomes line+%26+two.
            for (int i = 0; i < pairs.length; i += 2) {
                if (b.length() > 0) b.append('&');
                b.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.ISO_8859_1));
            }
            return send(HttpRequest.newBuilder(URI.create(start() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(b.toString())));
        }

        String send(HttpRequest.Builder req) throws Exception {
            HttpResponse<String> res = http.send(req.header("Accept", accept).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
            status = res.statusCode();
            return res.body();
        }

        public String login(String user, String password) throws Exception {
            // The login form sends only the two fields, with no PG.
            return post("/servlet/Webtop", "USERNAME", user, "PASSWORD", password);
        }
    }
}
