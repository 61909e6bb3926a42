/*
 * Runs instant-messaging tests through the webtop pages against a local prosody XMPP server.
 * startProsody starts the web server, launches prosody on a free loopback port, and waits until
 * that port accepts connections; stopProsody ends the process. The static port is shared by the IM
 * profiles that addProfile creates through the web form and by the Smack clients that contact
 * opens directly. Replies that arrive asynchronously are collected by poll from the WebtopUpdate
 * servlet; presence and roster changes are waited for in sleep loops with fixed limits.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.fenvivik.webtop.people.GatewayInfo;
import com.voightlib.service.ServiceManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

/** Instant messaging against a prosody on 127.0.0.1 started from src/test/resources/prosody. */
public class IMTest {

    static Process prosody;
    /**
     * Chosen once in startProsody and then used by every profile and direct client.
     */
    static int port;

    @BeforeClass
    public static void startProsody() throws Exception {
        WebtopServer.start();
        File dir = new File("target/prosody");
        // Starts from an empty directory, so nothing left over from an earlier run is reused.
        WebtopServer.deleteAll(dir);
        dir.mkdirs();
        // Binding to port 0 gets a free port from the OS; the socket is closed again so prosody
        // can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", "src/test/resources/prosody/prosody.cfg.lua");
        // The chosen port reaches the prosody config through this environment variable.
        pb.environment().put("PROSODY_PORT", String.valueOf(port));
        prosody = pb.redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        // Tries a loopback connect every 100 ms and returns on the first success; it gives up once
        // i passes 100 (102 tries, about ten seconds) or at once if prosody has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                if (i > 100 || !prosody.isAlive()) throw new IllegalStateException("prosody did not start", e);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopProsody() throws Exception {
        prosody.destroy();
        // Waits for the process to end, so the port and log file are released before the JVM moves
        // on.
        prosody.waitFor();
    }

    static String addProfile(Browser b, String user, String autoLogin) throws Exception {
        // Every profile uses the password pw, the same one contact registers with, and
        // AUTO_REGISTER Y, so the account is created on the server.
        return b.post("/servlet/Webtop", "PG", "ADD_IM_PROFILE", "ACTION", "ADD", "NAME", user, "SERVER_NAME", "localhost",
            "PORT", String.valueOf(port), "USERNAME", user, "PASSWORD", "pw", "PRIMARY", "Y", "AUTO_LOGIN", autoLogin,
            "AUTO_REGISTER", "Y");
    }

    static String profileID(String page, String user) {
        // The id is the value of the form field in the row whose third cell starts with user@, as
        // the profile table prints it.
        Matcher m = Pattern.compile("value=\"(\\d+)\"[^>]*></td>\\s*<td>[^<]*</td><td>" + user + "@").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    static int readers() {
        int n = 0;
        // Counts live Smack reader threads by name prefix, one for each open XMPP connection, so
        // leaked connections show up.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Smack Reader")) n++;
        return n;
    }

    /** polls WebtopUpdate until the answers hold expect, and returns all answers */
    static String poll(Browser b, String query, String expect) throws Exception {
        // Answers are joined, not replaced, so a message from an earlier request is not lost;
        // after 100 tries (about ten seconds) the joined text is returned anyway, so the caller's
        // assertion reports the failure.
        String all = "";
        for (int i = 0; i < 100; i++) {
            all += b.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/WebtopUpdate?" + query)));
            if (all.contains(expect)) break;
            Thread.sleep(100);
        }
        return all;
    }

    @Test
    public void aProfileIsRegisteredEditedLoggedInAndOutAndDeletedWithItsGateways() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        // The add form must offer auto-registration.
        assertTrue(b.get("PG=ADD_IM_PROFILE").contains("name=\"AUTO_REGISTER\""));
        String page = addProfile(b, "ann", "Y");
        String id = profileID(page, "ann");
        // With AUTO_LOGIN Y, the profile is already logged in after it is added, so the page
        // offers logout.
        assertTrue(page, page.contains("ACTION=LOGOUT&amp;ID=" + id));
        assertTrue(b.get("PG=IM_AUTH&ACTION=LOGOUT&ID=" + id).contains("ACTION=LOGIN&amp;ID=" + id));
        assertTrue(b.get("PG=UPDATE_IM_PROFILE&ID=" + id).contains("name=\"USERNAME\" value=\"ann\""));
        // The password is changed to a wrong one, so the next login must fail.
        page = b.post("/servlet/Webtop", "PG", "UPDATE_IM_PROFILE", "ACTION", "UPDATE", "ID", id, "NAME", "Ann Two",
            "SERVER_NAME", "localhost", "PORT", String.valueOf(port), "USERNAME", "ann", "PASSWORD", "wrong",
            "PRIMARY", "Y", "AUTO_LOGIN", "N");
        assertTrue(page, page.contains("<td>Ann Two</td>"));
        int readers = readers();
        page = b.get("PG=IM_AUTH&ACTION=LOGIN&ID=" + id);
        assertTrue(page, page.contains("error logging into the Jabber server"));
        // Waits up to five seconds for the reader count to drop back to the baseline taken before
        // the failed login.
        for (int i = 0; i < 50 && readers() > readers; i++) Thread.sleep(100);
        assertEquals(readers, readers()); // the failed login's connection is closed

        try (Connection con = DriverManager.getConnection(WebtopServer.DB_URL, "webtop", "user1234");
             Statement st = con.createStatement()) {
            // One gateway row is written straight into the database, and a second one goes through
            // GatewayInfo below, so deletion is checked for both.
            st.executeUpdate("insert into GATEWAY_INFO (GATEWAY_INFO_ID, IM_PROFILE_ID, TYPE) values (900, " + id + ", 'aim')");
            GatewayInfo gateway = new GatewayInfo();
            gateway.setImProfileID(Integer.parseInt(id));
            gateway.insert();
            gateway.setUsername("ann.aim");
            gateway.update();
            assertEquals("ann.aim", GatewayInfo.readByID(gateway.getGatewayInfoID()).getUsername());
            // The pool's use count has to be the same after the profile delete, which shows the
            // delete returned every connection it took.
            int used = ServiceManager.DBConnManager.getUseCount();
            assertFalse(b.get("PG=DELETE_IM_PROFILE&ID=" + id).contains("ann@"));
            assertEquals(used, ServiceManager.DBConnManager.getUseCount());
            ResultSet rs = st.executeQuery("select count(*) from GATEWAY_INFO where IM_PROFILE_ID = " + id);
            rs.next();
            // Deleting the profile must remove every gateway row that belongs to it.
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void twoBrowsersChatBothWaysThroughTheServer() throws Exception {
        Browser a = new Browser(), b = new Browser();
        a.login("admin", "admin");
        b.login("admin", "admin");
        String amy = profileID(addProfile(a, "amy", "Y"), "amy");
        String ben = profileID(addProfile(b, "ben", "Y"), "ben");
        try {
            String frames = a.get("PG=IM_NEW_MSG&RECEIVER=ben@localhost");
            // The thread id is taken from the escaped input-frame link in the frameset.
            Matcher m = Pattern.compile("PG=IM_NEW_MSG&amp;ACTION=INPUT&amp;THREAD_ID=([0-9a-f-]+)").matcher(frames);
            assertTrue(frames, m.find());
            String thread = m.group(1);
            assertTrue(a.get("PG=IM_NEW_MSG&ACTION=INPUT&THREAD_ID=" + thread + "&RECEIVER=ben@localhost")
                .contains("value=\"" + thread + "\""));

            a.post("/servlet/Webtop", "PG", "IM_SEND_MSG", "MESSAGE", "hello ben", "RECEIVER", "ben@localhost", "THREAD_ID", thread);
            String got = poll(b, "TYPE=IM&THREAD_ID=" + thread, "hello ben");
            // The polled answer must name amy as sender and carry the thread id and the text, with
            // fields split by the markers the update servlet uses.
            assertTrue(got, got.contains("CMD_MSG@|}amy@|}"));
            assertTrue(got, got.contains("@|}1@|}" + thread + "@|}hello ben~%^%`"));
            assertTrue(b.get("PG=SHOW_THREAD_TABS&THREAD_ID=" + thread).contains("amy@localhost/webtop"));
            // Sending with an empty THREAD_ID returns a page with the message form again.
            assertTrue(a.post("/servlet/Webtop", "PG", "IM_SEND_MSG", "MESSAGE", "no thread", "RECEIVER", "ben@localhost",
                "THREAD_ID", "").contains("name=\"MESSAGE\""));

            // The reply goes to amy's full address with the webtop resource and carries markup.
            b.post("/servlet/Webtop", "PG", "IM_SEND_MSG", "MESSAGE", "hi <amy>", "RECEIVER", "amy@localhost/webtop", "THREAD_ID", thread);
            got = poll(a, "TYPE=IM&THREAD_ID=" + thread, "hi <amy>");
            assertTrue(got, got.contains("CMD_MSG@|}ben@|}"));
            String shown = a.get("PG=DISPLAY_CHAT_THREAD&THREAD_ID=" + thread);
            // The thread view must show both messages in order, with the reply's markup escaped.
            assertTrue(shown, shown.matches("(?s).*im_sender\">amy<.*hello ben.*im_receiver\">ben<.*hi &lt;amy&gt;.*"));
        } finally {
            a.get("PG=DELETE_IM_PROFILE&ID=" + amy);
            b.get("PG=DELETE_IM_PROFILE&ID=" + ben);
        }
    }

    static XMPPTCPConnection contact(String name, String to) throws Exception {
        // Connects without TLS, so in-band account creation over a plain connection has to be
        // allowed explicitly before it is attempted.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
            .setHostAddress(InetAddress.getLoopbackAddress()).setPort(port).setSecurityMode(SecurityMode.disabled)
            .setUsernameAndPassword(name, "pw").build());
        c.connect();
        AccountManager am = AccountManager.getInstance(c);
        am.sensitiveOperationOverInsecureConnection(true);
        am.createAccount(Localpart.from(name), "pw");
        c.login();
        // After login, the new account asks to subscribe to the given address, which the webtop
        // profile receives as a presence request.
        c.sendStanza(c.getStanzaFactory().buildPresenceStanza().to(JidCreate.from(to)).ofType(Presence.Type.subscribe).build());
        return c;
    }

    @Test
    public void twoSubscriptionRequestsReachThePollAndAreAnsweredOneByOne() throws Exception {
        Browser a = new Browser();
        a.login("admin", "admin");
        // AUTO_LOGIN N, so the explicit login below is the one under test.
        String cat = profileID(addProfile(a, "cat", "N"), "cat");
        XMPPTCPConnection dan = null, eve = null;
        boolean deleted = false;
        try {
            assertTrue(a.get("PG=IM_AUTH&ACTION=LOGIN&ID=" + cat).contains("ACTION=LOGOUT&amp;ID=" + cat));
            dan = contact("dan", "cat@localhost");
            eve = contact("eve", "cat@localhost");
            // An empty query polls for any update until eve's request shows up, by which time both
            // requests must be in the collected answers.
            String got = poll(a, "", "eve@localhost");
            assertTrue(got, got.contains("CMD_PRESENCE@|}dan@localhost@|}cat@localhost~%^%`"));
            assertTrue(got, got.contains("CMD_PRESENCE@|}eve@localhost@|}cat@localhost~%^%`"));

            // dan is accepted through the PRESENCE page and eve through a WebtopUpdate request, so
            // both accept paths are covered.
            a.get("PG=PRESENCE&CONTACT=dan@localhost&TO_JID=cat@localhost&ACTION=ACCEPT");
            // Polls for the empty string, so a single request is sent and its answer is not
            // checked.
            poll(a, "TYPE=PRESENCE&FROM=eve@localhost&TO=cat@localhost&ACCEPT=ACCEPT", "");
            String home = "";
            // Reloads the IM home page for up to five seconds until eve shows up as a contact.
            for (int i = 0; i < 50 && !home.contains("RECEIVER=eve@localhost"); i++) {
                Thread.sleep(100);
                home = a.get("PG=IM_HOME");
            }
            assertTrue(home, home.contains("RECEIVER=dan@localhost"));
            assertTrue(home, home.contains("RECEIVER=eve@localhost"));

            // a deleted profile goes offline: dan, who may now see it, sees it leave
            Roster roster = Roster.getInstanceFor(dan);
            BareJid catJid = JidCreate.bareFrom("cat@localhost");
            // Waits for dan's roster to see cat online before the delete, so the change to offline
            // can be seen afterwards.
            for (int i = 0; i < 50 && !roster.getPresence(catJid).isAvailable(); i++) Thread.sleep(100);
            assertTrue(roster.getPresence(catJid).isAvailable());
            a.get("PG=DELETE_IM_PROFILE&ID=" + cat);
            deleted = true;
            for (int i = 0; i < 50 && roster.getPresence(catJid).isAvailable(); i++) Thread.sleep(100);
            assertFalse(roster.getPresence(catJid).isAvailable());
        } finally {
            if (dan != null) dan.disconnect();
            if (eve != null) eve.disconnect();
            // A profile that the test body did not delete is removed here.
            if (!deleted) a.get("PG=DELETE_IM_PROFILE&ID=" + cat);
        }
    }
}
