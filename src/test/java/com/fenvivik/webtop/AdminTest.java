package com.fenvivik.webtop;

import static org.junit.Assert.*;
import static com.fenvivik.webtop.WebtopServer.column;
import static com.fenvivik.webtop.WebtopServer.sql;

import com.fenvivik.webtop.WebtopServer.Browser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The administrator's jobs: users, the 5-account limit, bulk loading, system pages, the query tool. */
public class AdminTest {

    static Browser admin() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        return b;
    }

    static String addUser(Browser admin, String name, String status) throws Exception {
        return admin.post("/servlet/Webtop", "PG", "ADD_EDIT_USER", "ACTION", "insert", "USERNAME", name, "PASSWORD", "pw",
            "FIRSTNAME", "First", "LASTNAME", name, "STATUS", status, "QUOTA_SIZE", "10");
    }

    /** a new account, logged in; deleteUsers removes it */
    static Browser newUser(Browser admin, String name) throws Exception {
        addUser(admin, name, "A");
        Browser b = new Browser();
        b.login(name, "pw");
        return b;
    }

    static String id(String user) throws Exception {
        return column("select ACCOUNT_ID from ACCOUNT where USERNAME = '" + user + "'").get(0);
    }

    static void deleteUsers(Browser admin, String like) throws Exception {
        for (String id : column("select ACCOUNT_ID from ACCOUNT where USERNAME like '" + like + "'"))
            admin.get("PG=DEL_ACCT&ID=" + id);
    }

    static String bulk(Browser admin, String csv) throws Exception {
        String boundary = "----admboundary7";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"PG\"\r\n\r\nBULK_LOADER\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"UPLOAD_FILE\"; filename=\"users.csv\"\r\n"
            + "Content-Type: text/csv\r\n\r\n" + "first,last,user,pw,admin,quota,pwchange,name,address,mailuser,mailpw,"
            + "pop3,pop3port,smtp,smtpport,leave,delete\n" + csv + "\r\n--" + boundary + "--\r\n";
        return admin.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/Webtop"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1)));
    }

    static String csvLine(String user, String leaveOnServer) {
        return "Ann," + user + "," + user + ",pw,N,10,N,Mail," + user + "@example.test," + user + ",mpw,127.0.0.1,3110,"
            + "127.0.0.1,3025," + leaveOnServer + ",N\n";
    }

    /** the STATUS_UPDATE form as the page offers it, with one account's box unticked */
    static String untick(Browser admin, String accountID) throws Exception {
        List<String> pairs = new ArrayList<String>(List.of("PG", "USERADMIN", "TYPE", "STATUS_UPDATE"));
        Matcher m = Pattern.compile("name=\"ACCT_STATUS\" value=\"(\\d+)\" checked").matcher(admin.get("PG=USERADMIN"));
        while (m.find())
            if (!m.group(1).equals(accountID)) pairs.addAll(List.of("ACCT_STATUS", m.group(1)));
        return admin.post("/servlet/Webtop", pairs.toArray(new String[0]));
    }

    @Test
    public void anAddedUserLogsInIsEditedDeactivatedAndDeletedWithItsRecords() throws Exception {
        Browser admin = admin();
        assertTrue(admin.get("PG=ADD_EDIT_USER").contains("name=\"QUOTA_SIZE\""));
        assertTrue(addUser(admin, "admcarl", "A").contains("admcarl"));
        String id = id("admcarl");
        assertTrue(Integer.parseInt(column("select count(*) from FOLDER where ACCOUNT_ID = " + id).get(0)) > 1);
        Browser carl = new Browser();
        carl.login("admcarl", "pw");
        assertTrue(carl.get("PG=HOME").contains("PG=CHECK_EMAIL"));
        try {
            assertTrue(admin.get("PG=ADD_EDIT_USER&ACTION=displayForUpdate&ID=" + id).contains("value=\"First\""));
            admin.post("/servlet/Webtop", "PG", "ADD_EDIT_USER", "ACTION", "update", "ACCOUNT_ID", id, "USERNAME", "admcarl",
                "PASSWORD", "", "FIRSTNAME", "Carl", "LASTNAME", "admcarl", "STATUS", "A", "QUOTA_SIZE", "20");
            String edit = admin.get("PG=ADD_EDIT_USER&ACTION=displayForUpdate&ID=" + id);
            assertTrue(edit, edit.contains("value=\"Carl\"") && edit.contains("value=\"20\""));
            assertTrue(new Browser().login("admcarl", "pw").contains("PG=LOGOUT")); // blank password kept the old one

            untick(admin, id);
            assertTrue(new Browser().login("admcarl", "pw").contains("deactivated"));
            assertTrue(admin.get("PG=ADD_EDIT_USER&ACTION=displayForUpdate&ID=" + id).contains("value=\"I\" selected"));
            assertTrue(new Browser().login("admin", "admin").contains("administration"));
        } finally {
            assertFalse(admin.get("PG=DEL_ACCT&ID=" + id).contains("admcarl"));
        }
        assertEquals("0", column("select count(*) from FOLDER where ACCOUNT_ID = " + id).get(0));
    }

    @Test
    public void aNonAdminGetsHisHomePageAndDeletesNobody() throws Exception {
        Browser admin = admin();
        addUser(admin, "admdora", "A");
        try {
            Browser dora = new Browser();
            dora.login("admdora", "pw");
            for (String pg : new String[] {"PG=USERADMIN", "PG=DEL_ACCT&ID=1"})
                assertTrue(dora.get(pg).contains("PG=CHECK_EMAIL"));
            assertEquals(List.of("admin"), column("select USERNAME from ACCOUNT where ACCOUNT_ID = 1"));
        } finally {
            deleteUsers(admin, "admdora");
        }
    }

    @Test
    public void theUserListShowsWhoIsLoggedInAndRecomputedQuotas() throws Exception {
        Browser admin = admin();
        addUser(admin, "admemil", "A");
        String id = id("admemil");
        try {
            Browser emil = new Browser();
            emil.login("admemil", "pw");
            emil.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/WebtopUpdate")));
            column("insert into EMAIL (EMAIL_ID, FOLDER_ID, ACCOUNT_ID, ELEMENT_SIZE) values (990001, 1, " + id + ", 3145728)");
            String row = admin.get("PG=USERADMIN&TYPE=QUOTACALC").replaceAll("(?s).*<td>admemil</td>(.*?)</tr>.*", "$1");
            assertTrue(row, row.contains("3.0 MB (30%)") && row.contains("<td>yes</td>"));
        } finally {
            column("delete from EMAIL where EMAIL_ID = 990001");
            deleteUsers(admin, "admemil");
        }
    }

    @Test
    public void theFiveAccountLimitRefusesASixthByHandAndByFile() throws Exception {
        Browser admin = admin();
        int free = 5 - Integer.parseInt(column("select count(*) from ACCOUNT").get(0));
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < free; i++) csv.append(csvLine("admlim" + i, "N"));
        try {
            assertTrue(bulk(admin, csv.toString()).contains("5 of 5 licensed users"));
            assertTrue(addUser(admin, "admlimx", "A").contains("user license"));
            assertTrue(bulk(admin, csvLine("admlimy", "N")).contains("user license"));
            assertEquals("5", column("select count(*) from ACCOUNT").get(0));
        } finally {
            deleteUsers(admin, "admlim%");
        }
    }

    @Test
    public void aBulkFileOfTwoUsersCreatesBothWithTheirMailAccounts() throws Exception {
        Browser admin = admin();
        try {
            String page = bulk(admin, csvLine("admbulk1", "Y") + csvLine("admbulk2", "N").replace(",mpw,", ",,") + "too,few,columns\n");
            assertTrue(page, page.contains("<td>admbulk1</td>") && page.contains("<td>admbulk2</td>"));
            assertTrue(page, page.contains("Incorrect number of columns on line 3"));
            assertEquals(List.of("N", "Y"), column("select REMOVE_MSGS from EMAIL_ACCOUNT where EMAIL_ADDRESS like "
                + "'admbulk%' order by EMAIL_ADDRESS"));
            assertTrue(new Browser().login("admbulk2", "pw").contains("PG=LOGOUT"));
        } finally {
            deleteUsers(admin, "admbulk%");
        }
        assertEquals(List.of("0"), column("select count(*) from EMAIL_ACCOUNT where EMAIL_ADDRESS like 'admbulk%'"));
    }

    @Test
    public void systemPagesShowSpaceMemoryTasksAndThePool() throws Exception {
        Browser admin = admin();
        String sys = admin.get("PG=SYSADMIN");
        assertTrue(sys, sys.matches("(?s).*Space used by elements: \\d.*VM memory: \\d.*"));
        String tasks = admin.get("PG=SYSADMIN&TYPE=TASK");
        assertTrue(tasks, tasks.contains("<td>QuotaCalculator</td>") && tasks.contains("VM memory: "));
        assertTrue(admin.get("PG=VIEW_TASKS").contains("com.fenvivik.webtop.services.tasks.CheckPOPMailAction"));
        assertTrue(admin.get("PG=SYSADMIN&TYPE=DB").contains("<td>com.mckoi.JDBCDriver</td>"));
    }

    @Test
    public void theQueryToolListsRowsCountsAnUpdateAndShowsAnError() throws Exception {
        Browser admin = admin();
        String page = admin.post("/servlet/Webtop", "PG", "SQL_QUERY_TOOL", "QUERY", "SELECT ACCOUNT_ID, USERNAME FROM ACCOUNT");
        assertTrue(page, page.contains("<th>USERNAME</th>") && page.contains("<td>1</td><td>admin</td>"));
        assertTrue(admin.post("/servlet/Webtop", "PG", "SQL_QUERY_TOOL", "QUERY",
            "update ACCOUNT set LASTNAME = LASTNAME where ACCOUNT_ID = 1").contains("1 rows affected"));
        assertTrue(admin.post("/servlet/Webtop", "PG", "SQL_QUERY_TOOL", "QUERY", "select * from NO_SUCH_TABLE")
            .contains("An error was generated"));
    }
}
