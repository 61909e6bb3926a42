package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.mckoi.tools.JDBCScriptTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The install page's error path, and the command-line tools, each in its own JVM (they call System.exit) on a scratch McKoi database. */
public class ToolsTest {

    static final File DIR = new File("target/tooldb");
    static final String URL = "jdbc:mckoi:local://./target/tooldb/embedded_db.conf";

    @BeforeClass
    public static void scratchDatabase() throws Exception {
        WebtopServer.deleteAll(DIR);
        DIR.mkdirs();
        new File("target/logs").mkdirs();
        Files.copy(new File("sql/embedded_db.conf").toPath(), new File(DIR, "embedded_db.conf").toPath());
        Class.forName("com.mckoi.JDBCDriver");
        try (FileReader in = new FileReader("sql/webtop.sql")) {
            for (Connection c : new JDBCScriptTool(in, new PrintWriter(new StringWriter())).evaluate(
                    DriverManager.getConnection(URL + "?create=true", "webtop", "user1234"), URL, "webtop", "user1234"))
                c.close();
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("htdocs/WEB-INF/classes/webtop.properties")) {
            props.load(in);
        }
        props.setProperty("jdbcURL", URL);
        for (String key : new String[] {"accessLog", "debugLog", "errorLog", "dblog"})
            props.setProperty(key, "target/logs/tools-" + key + ".log");
        try (FileOutputStream out = new FileOutputStream(new File(DIR, "webtop.properties"))) {
            props.store(out, null);
        }
    }

    static void run(String tool, String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = DIR.getPath() + File.pathSeparator + System.getProperty("java.class.path");
        cmd[3] = "com.fenvivik.webtop.utility." + tool;
        System.arraycopy(args, 0, cmd, 4, args.length);
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File("target/logs/tools-" + tool + ".out")).start().waitFor());
    }

    static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection con = DriverManager.getConnection(URL, "webtop", "user1234");
             ResultSet r = con.createStatement().executeQuery(sql)) {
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
        Files.write(new File(dir, "folders").toPath(), "0|Old mail|a|b|c|one.eml|d|e\n1|Old mail|a|b|c|two.eml|d|e\n".getBytes());
        run("ImportFromATP", dir.getPath(), "1");
        assertEquals("2/Old mail|", query("select PARENT_ID, NAME from FOLDER where NAME = 'Old mail'"));
        assertEquals("first/N|second/Y|", query("select E.NAME, E.HAS_READ from EMAIL E, FOLDER F "
            + "where E.FOLDER_ID = F.FOLDER_ID and F.NAME = 'Old mail' and E.ACCOUNT_ID = 1 order by E.NAME"));
    }

    @Test
    public void moveEmailCopiesTheNamedElementsIntoEmail() throws Exception {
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
        run("MoveEmail");
        assertEquals("moved 11485/3|moved 14355/3|",
            query("select NAME, FOLDER_ID from EMAIL where NAME like 'moved %' order by NAME"));
    }

    @Test
    public void installWithAWrongInstallationPathShowsTheErrorPage() throws Exception {
        String page = new WebtopServer.Browser().post("/servlet/Install", "INSTALL_PATH", "target/no-such-dir",
            "SERVER_URL", "http://localhost:8080", "DATABASE", "embedded", "EMBEDDED_SERVERS", "yes", "HTTP_PORT", "8080",
            "HTTP_HOSTNAME", "localhost", "TEMP_FILE_MINUTES", "60");
        assertTrue(page, page.contains("Error writing to your Webtop configuration file"));
    }
}
