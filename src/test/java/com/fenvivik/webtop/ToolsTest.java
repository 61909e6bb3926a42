/*
 * Runs the install servlet and the command-line utilities against a scratch McKoi database under
 * target/tooldb. `scratchDatabase` builds that database from sql/webtop.sql and writes a
 * webtop.properties that points at it, with logs under target/logs. `run` starts a tool class in a
 * child JVM with a chosen directory ahead of the test classpath and requires exit code 0. `query`
 * and `rows` turn two-column results into strings for equality checks. Install runs in a separate
 * JVM started through `main`, because it stops the JVM it runs in. The MariaDB migration test is
 * skipped when nothing listens on port 3317.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.servlets.Install;
import com.mckoi.tools.JDBCScriptTool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The install page, and the command-line tools, each in its own JVM (they call System.exit) on a scratch McKoi database. */
public class ToolsTest {

    /**
     * The scratch database directory; the URL below names the embedded_db.conf that is copied into
     * it.
     */
    static final File DIR = new File("target/tooldb");
    static final String URL = "jdbc:mckoi:local://./target/tooldb/embedded_db.conf";

    @BeforeClass
    public static void scratchDatabase() throws Exception {
        // Starts from an empty directory so each run creates the database anew.
        WebtopServer.deleteAll(DIR);
        DIR.mkdirs();
        new File("target/logs").mkdirs();
        Files.copy(new File("sql/embedded_db.conf").toPath(), new File(DIR, "embedded_db.conf").toPath());
        // Loads the McKoi driver so DriverManager can resolve jdbc:mckoi URLs.
        Class.forName("com.mckoi.JDBCDriver");
        try (FileReader in = new FileReader("sql/webtop.sql")) {
            // The ?create=true connection creates the database. The script tool then runs
            // sql/webtop.sql and returns the connections it used, and all of them are closed here.
            // Its output goes to a StringWriter that is then discarded.
            for (Connection c : new JDBCScriptTool(in, new PrintWriter(new StringWriter())).evaluate(
                    DriverManager.getConnection(URL + "?create=true", "webtop", "user1234"), URL, "webtop", "user1234"))
                c.close();
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("htdocs/WEB-INF/classes/webtop.properties")) {
            props.load(in);
        }
        // Keeps the shipped properties but points jdbcURL at the scratch database and the four log
        // keys into target/logs, for example target/logs/tools-errorLog.log.
        props.setProperty("jdbcURL", URL);
        for (String key : new String[] {"accessLog", "debugLog", "errorLog", "dblog"})
            props.setProperty(key, "target/logs/tools-" + key + ".log");
        try (FileOutputStream out = new FileOutputStream(new File(DIR, "webtop.properties"))) {
            props.store(out, null);
        }
    }

    /**
     * Builds java -cp dir, path separator, test classpath, then com.fenvivik.webtop.utility.<tool>
     * followed by args; for MoveEmail with no args the array has exactly four entries. Stdout and
     * stderr both go to target/logs/tools-<tool>.out, and the tool must exit with 0.
     */
    static void run(File dir, String tool, String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = dir.getPath() + File.pathSeparator + System.getProperty("java.class.path");
        cmd[3] = "com.fenvivik.webtop.utility." + tool;
        System.arraycopy(args, 0, cmd, 4, args.length);
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File("target/logs/tools-" + tool + ".out")).start().waitFor());
    }

    /**
     * Opens a new connection for each query, and rows closes it.
     */
    static String query(String sql) throws Exception {
        return rows(DriverManager.getConnection(URL, "webtop", "user1234"), sql);
    }

    static String rows(Connection con, String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        // try (con; ...) also closes the connection passed in, so callers must not reuse it. Each
        // row becomes col1/col2|, for example "2/Old mail|", and a null column prints as null.
        try (con; ResultSet r = con.createStatement().executeQuery(sql)) {
            while (r.next()) b.append(r.getString(1)).append('/').append(r.getString(2)).append('|');
        }
        return b.toString();
    }

    @Test
    public void importFromATPFilesTheListedMessagesUnderEmail() throws Exception {
        File dir = new File("target/atp");
        WebtopServer.deleteAll(dir);
        dir.mkdirs();
        Files.write(new File(dir, "one.eml").toPath(), "From: alice@localhost\nSubject: first\n\none\n".getBytes());
        Files.write(new File(dir, "two.eml").toPath(), "From: bob@localhost\nSubject: second\n\ntwo\n".getBytes());
        // Pipe-separated lines in which the second field is the folder name and the sixth is the
        // message file; the leading 0 or 1 shows up below as HAS_READ N or Y. gone.eml is never
        // written.
        Files.write(new File(dir, "folders").toPath(), "0|Old mail|a|b|c|one.eml|d|e\n1|Old mail|a|b|c|two.eml|d|e\n1|Old mail|a|b|c|gone.eml|d|e\n".getBytes());
        // Imports into account 1.
        run(DIR, "ImportFromATP", dir.getPath(), "1");
        // All three lines share a single Old mail folder, whose parent is 2.
        assertEquals("2/Old mail|", query("select PARENT_ID, NAME from FOLDER where NAME = 'Old mail'"));
        assertEquals("first/N|second/Y|", query("select E.NAME, E.HAS_READ from EMAIL E, FOLDER F "
            + "where E.FOLDER_ID = F.FOLDER_ID and F.NAME = 'Old mail' and E.ACCOUNT_ID = 1 order by E.NAME"));
        // The missing file is only reported in the tool's output; the run still exits 0, as run
        // requires.
        assertTrue(Files.readString(new File("target/logs/tools-ImportFromATP.out").toPath()).contains("Exception importing gone.eml"));
    }

    @Test
    public void moveEmailCopiesTheNamedElementsIntoEmail() throws Exception {
        // Three rows go into the generic ELEMENT table in folder 3 with type 1; per the assertion,
        // 11485 and 14355 end up in EMAIL and 11484 does not.
        try (Connection con = DriverManager.getConnection(URL, "webtop", "user1234");
             PreparedStatement st = con.prepareStatement("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, "
                 + "ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE) values (?, 3, 1, 1, ?, ?, 4, ?)")) {
            for (int id : new int[] {11485, 14355, 11484}) {
                st.setInt(1, id);
                st.setString(2, "moved " + id);
                st.setBytes(3, "body".getBytes());
                st.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
                st.executeUpdate();
            }
        }
        run(DIR, "MoveEmail");
        assertEquals("moved 11485/3|moved 14355/3|",
            query("select NAME, FOLDER_ID from EMAIL where NAME like 'moved %' order by NAME"));
    }

    @Test
    public void installWithAWrongInstallationPathShowsTheErrorPage() throws Exception {
        // target/no-such-dir does not exist, so writing the configuration fails; this request goes
        // to the shared harness server, not to the child JVM.
        String page = new WebtopServer.Browser().post("/servlet/Install", "INSTALL_PATH", "target/no-such-dir",
            "SERVER_URL", "http://localhost:8080", "DATABASE", "embedded", "EMBEDDED_SERVERS", "yes", "HTTP_PORT", "8080",
            "HTTP_HOSTNAME", "localhost", "TEMP_FILE_MINUTES", "60");
        assertTrue(page, page.contains("Error writing to your Webtop configuration file"));
    }

    /** The Install servlet in a Jetty of its own for installWritesTheSettingsAndSwapsTheIndex; prints its port. */
    public static void main(String[] args) throws Exception {
        // Port 0 lets Jetty pick a free port, and the first connector's real port is printed on
        // stdout for the parent test to read; main then returns while the server keeps running.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Install.class, "/servlet/Install");
        server.setHandler(context);
        server.start();
        System.out.println(((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    @Test
    public void installWritesTheSettingsAndSwapsTheIndex() throws Exception {
        File dir = new File("target/install");
        WebtopServer.deleteAll(dir);
        // Lays out a minimal install tree holding the two index files and the admin jetty.vm
        // template.
        new File(dir, "htdocs/WEB-INF/classes").mkdirs();
        new File(dir, "htdocs/WEB-INF/templates/admin").mkdirs();
        for (String f : new String[] {"index.html", "index-new.html", "WEB-INF/templates/admin/jetty.vm"})
            Files.copy(new File("htdocs/" + f).toPath(), new File(dir, "htdocs/" + f).toPath());
        // The child runs this class's main. Its stderr goes to a log file, while stdout stays on
        // the pipe so the port can be read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            ToolsTest.class.getName()).redirectError(new File("target/logs/tools-Install.out")).start();
        try {
            // Blocks until the child prints its port.
            String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            // A temp directory outside the working tree, even with the classes path present, must
            // be refused: the error page shows and no properties file is written there.
            File outside = Files.createTempDirectory("install").toFile();
            new File(outside, "htdocs/WEB-INF/classes").mkdirs();
            String refused = new WebtopServer.Browser().http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/servlet/Install")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers
                .ofString("INSTALL_PATH=" + outside + "&SERVER_URL=x&DATABASE=embedded&EMBEDDED_SERVERS=no&TEMP_FILE_MINUTES=30")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(refused, refused.contains("Error writing") && !new File(outside, "htdocs/WEB-INF/classes/webtop.properties").exists());
            WebtopServer.deleteAll(outside);
            // The real install into the relative path target/install. The body is read as a stream
            // so the page received before the connection drops can still be kept.
            InputStream in = new WebtopServer.Browser().http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/servlet/Install"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("INSTALL_PATH=target/install&SERVER_URL=http://localhost:8181&DATABASE=embedded"
                    + "&EMBEDDED_SERVERS=yes&HTTP_PORT=8181&HTTP_HOSTNAME=localhost&USE_SSL=no&HTTP_LOGGING=yes&TEMP_FILE_MINUTES=30")).build(),
                HttpResponse.BodyHandlers.ofInputStream()).body();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (in) {
                in.transferTo(page);
            } catch (IOException e) {
                // the page ends unterminated: Install stops the JVM right after flushing it
            }
            assertTrue(page.toString(), page.toString().contains("Installation Procedure Complete"));
            // Install must have ended the child JVM within 20 seconds.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // destroy also stops the child if it is still running after an earlier failure.
            p.destroy();
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, "htdocs/WEB-INF/classes/webtop.properties"))) {
            props.load(in);
        }
        // Expected values joined by spaces: the embedded conf URL, port 8181 from HTTP_PORT, the
        // document root and temp directory under target/install, and 30 from TEMP_FILE_MINUTES.
        assertEquals("jdbc:mckoi:local://./sql/embedded_db.conf 8181 target/install/htdocs target/install/tmp/ 30",
            props.getProperty("jdbcURL") + " " + props.getProperty("jettyPort") + " " + props.getProperty("documentRoot")
            + " " + props.getProperty("tempFileLocation") + " " + props.getProperty("minutesToCleanTempFiles"));
        String jetty = new String(Files.readAllBytes(new File(dir, "htdocs/WEB-INF/classes/jetty.xml").toPath()));
        // USE_SSL=no leaves no Ssl in jetty.xml, and HTTP_LOGGING=yes brings in a
        // CustomRequestLog.
        assertTrue(jetty, jetty.contains("<Set name=\"port\">8181</Set>") && jetty.contains("CustomRequestLog") && !jetty.contains("Ssl"));
        // index.html must now match the shipped index-new.html byte for byte, and index-new.html
        // must be gone from the install tree.
        assertArrayEquals(Files.readAllBytes(new File("htdocs/index-new.html").toPath()),
            Files.readAllBytes(new File(dir, "htdocs/index.html").toPath()));
        assertFalse(new File(dir, "htdocs/index-new.html").exists());
    }

    @Test
    public void dbMigrationCopiesTheSequenceRowsFromMariaDB() throws Exception {
        // Only probes the port, and the socket closes at once; if nothing is listening the test is
        // skipped rather than failed.
        try (Socket s = new Socket("127.0.0.1", 3317)) {
        } catch (IOException e) {
            Assume.assumeNoException("no MariaDB on 127.0.0.1:3317 (.ci/run starts one)", e);
        }
        // The same column list is used for the MariaDB source table and the empty McKoi target.
        String table = " (SEQUENCE_ID INT NOT NULL, NAME VARCHAR(100) NOT NULL, CURRENT_VALUE BIGINT NOT NULL)";
        try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3317/webtop", "webtop", "user1234");
             Statement st = con.createStatement()) {
            st.executeUpdate("drop table if exists SEQUENCE");
            st.executeUpdate("create table SEQUENCE" + table);
            st.executeUpdate("insert into SEQUENCE values (1, 'ELEMENT_ID', 500), (2, 'FOLDER_ID', 70)");
        }
        // The fixed directory that the mckoi URL below names; it is wiped before each run.
        File target = new File("/tmp/tmp2");
        WebtopServer.deleteAll(target);
        target.mkdirs();
        Files.copy(new File("sql/embedded_db.conf").toPath(), new File(target, "db.conf").toPath());
        String mckoi = "jdbc:mckoi:local:///tmp/tmp2/db.conf";
        // The target database is created with the password DB_PASSWORD, and SEQUENCE is quoted as
        // a table name there.
        try (Connection con = DriverManager.getConnection(mckoi + "?create=true", "webtop", "DB_PASSWORD")) {
            con.createStatement().executeUpdate("create table \"SEQUENCE\"" + table);
        }
        File dir = new File("target/migration");
        dir.mkdirs();
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(DIR, "webtop.properties"))) {
            props.load(in);
        }
        // Starts from the scratch properties but swaps in the MySQL driver and the MariaDB URL as
        // the tool's database settings.
        props.setProperty("jdbcdriver", "org.gjt.mm.mysql.Driver");
        props.setProperty("jdbcURL", "jdbc:mysql://127.0.0.1:3317/webtop");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "webtop.properties"))) {
            props.store(out, null);
        }
        run(dir, "DBMigration");
        // Both rows must arrive, ordered by name: ELEMENT_ID/500 first, then FOLDER_ID/70.
        assertEquals("ELEMENT_ID/500|FOLDER_ID/70|", rows(DriverManager.getConnection(mckoi, "webtop", "DB_PASSWORD"),
            "select NAME, CURRENT_VALUE from \"SEQUENCE\" order by NAME"));
    }
}
