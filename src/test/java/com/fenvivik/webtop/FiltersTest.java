/*
 * Checks mail filters built through the servlet's seven-step wizard, and mailing-list accounts, by
 * sending crafted mail to a local GreenMail SMTP server, running admin's POP check and asserting
 * where the stored copies land or what was sent. Class setup starts dnsmasq on a free port to
 * answer the two blacklist zones and points dnsjava at it. It also starts GreenMail, logs admin in
 * and adds a plain account, a list account and a moderated list account. Teardown restores the
 * earlier primary account and stops both servers. After every test, all of account 1's filters are
 * deleted, so no test sees another's filters.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;
import static com.fenvivik.webtop.WebtopServer.column;
import static com.fenvivik.webtop.WebtopServer.sql;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.voightlib.service.cache.CacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mail filters made in the wizard acting on fetched mail (DNS blacklists answered by dnsmasq), and mailing lists. */
public class FiltersTest {

    /**
     * Action pairs that tick the wizard's DELETE box; passed as the actions of tagged and filter.
     */
    static final String[] DELETE = {"DELETE", "Y"};
    static final String SPAM = "7"; // admin's Spam folder in sql/webtop.sql
    static GreenMail mail;
    static ServerSetup smtp, pop3;
    /**
     * The dnsmasq child process, kept so teardown can destroy it.
     */
    static Process dns;
    static Browser admin = new Browser();
    /**
     * primary is admin's primary account before the tests, restored in teardown; the others are
     * EMAIL_ACCOUNT_IDs of the added accounts.
     */
    static String primary, fran, team, news;

    @BeforeClass
    public static void startServersAndAddAccounts() throws Exception {
        int dnsPort = EmailInTest.freePort();
        dns = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--pid-file=",
            "--port=" + dnsPort, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
            "--local=/bl.spamcop.net/", "--local=/sbl.spamhaus.org/",
            "--address=/99.2.0.192.bl.spamcop.net/127.0.0.2", "--address=/98.2.0.192.sbl.spamhaus.org/127.0.0.2").inheritIO().start();
        System.setProperty("dns.server", "127.0.0.1:" + dnsPort); // before dnsjava's first lookup in this JVM
        smtp = new ServerSetup(EmailInTest.freePort(), "127.0.0.1", "smtp");
        pop3 = new ServerSetup(EmailInTest.freePort(), "127.0.0.1", "pop3");
        mail = new GreenMail(new ServerSetup[] {smtp, pop3});
        mail.start();
        admin.login("admin", "admin");
        // Read before fran's account is made primary so teardown can restore it; null when admin
        // has none, which teardown checks.
        primary = WebtopServer.sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where ACCOUNT_ID = 1 and PRIMARY_ACCOUNT = 'Y'");
        // FIRSTNAME and LASTNAME give the display name the forward test expects on mail that
        // filters send.
        fran = addAccount("fran", pop3, "FIRSTNAME", "Fran", "LASTNAME", "Field");
        // IS_LIST_ADDRESS makes an account a mailing list; MODERATED_LIST limits who may post to
        // it.
        team = addAccount("team", pop3, "IS_LIST_ADDRESS", "Y");
        news = addAccount("news", pop3, "IS_LIST_ADDRESS", "Y", "MODERATED_LIST", "Y");
        // fran's account becomes admin's primary account for these tests.
        admin.post("/servlet/Webtop", "PG", "EMAIL_OPTIONS", "OPTION_ACTION", "UPDATE", "PRIMARY_ACCOUNT", fran);
        // Dropping the cached entry makes the next POP check see the two list accounts added
        // above.
        CacheManager.remove("list_addresses", Integer.valueOf(1)); // the POP check keeps admin's list addresses for 2 hours
    }

    @AfterClass
    public static void removeAccountsAndStopServers() throws Exception {
        // Skipped when setup found no primary account.
        if (primary != null) admin.post("/servlet/Webtop", "PG", "EMAIL_OPTIONS", "OPTION_ACTION", "UPDATE", "PRIMARY_ACCOUNT", primary);
        for (String id : new String[] {fran, team, news}) admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + id);
        mail.stop();
        // dnsmasq is stopped last.
        dns.destroy();
    }

    @After
    public void deleteFilters() throws Exception {
        // Deletes through the page, after each test, every filter of account 1, including those a
        // failing test left behind.
        for (String id : column("select MAIL_FILTER_ID from MAIL_FILTER where ACCOUNT_ID = 1")) admin.get("PG=DELETE_FILTER&ID=" + id);
    }

    static String addAccount(String user, ServerSetup pop3, String... more) throws Exception {
        // The GreenMail user is created first so the POP login with "pw" exists when the check
        // runs.
        mail.setUser(user + "@localhost", user, "pw");
        String[] f = {"PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "INSERT", "NAME", user, "EMAIL_ADDRESS", user + "@localhost",
            "USERNAME", user, "PASSWORD", "pw", "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", "" + pop3.getPort(),
            "SMTP_SERVER", "127.0.0.1", "SMTP_PORT", "" + smtp.getPort()};
        // Extra pairs go after the defaults, as account options such as IS_LIST_ADDRESS or
        // REMOVE_MSGS.
        admin.post("/servlet/Webtop", Stream.concat(Arrays.stream(f), Arrays.stream(more)).toArray(String[]::new));
        // Found by address, which differs for every account these tests add.
        return WebtopServer.sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = '" + user + "@localhost'");
    }

    /** the folders holding mail of this subject, sorted and comma-separated */
    static String folders(String subject) throws Exception {
        // One name per stored copy, so a copied mail gives "Inbox,Spam" and a permanently deleted
        // one gives "".
        return String.join(",", column("select F.NAME from EMAIL E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.NAME = '"
            + subject + "' order by F.NAME"));
    }

    /** the source of the first stored mail of this subject */
    static String source(String subject) throws Exception {
        // min picks the earliest stored copy; tests search its source for header lines and text.
        return admin.get("PG=SHOW_SOURCE&ID=" + WebtopServer.sql("select min(EMAIL_ID) from EMAIL where NAME = '" + subject + "'"));
    }

    static String step(String action, String... pairs) throws Exception {
        // Each step posts only PG, the step's ACTION and its own pairs; the filter being built is
        // kept by the session between steps.
        String[] f = {"PG", "ADD_EDIT_FILTER", "ACTION", action};
        return admin.post("/servlet/Webtop", Stream.concat(Arrays.stream(f), Arrays.stream(pairs)).toArray(String[]::new));
    }

    /** walks the seven steps of the wizard; actions and rules are the fields of their two steps */
    static String filter(String name, String sendOrRecv, String stop, String[] actions, String... rules) throws Exception {
        // ACTION=ADD starts a new filter, so a wizard left open by an earlier edit is not
        // continued.
        admin.get("PG=ADD_EDIT_FILTER&ACTION=ADD");
        step("SET_SEND_RECEIVE", "FILTER_NAME", name, "SEND_OR_RECV", sendOrRecv);
        // The same actions array feeds both action steps, so each checkbox and its _USER_TEXT_n
        // values travel together.
        step("SET_ACTIONS", actions);
        step("SET_ACTION_TEXT", actions);
        // Rules likewise go to both rule steps.
        step("SET_RULES", rules);
        step("SET_RULE_TEXT", rules);
        step("SET_STOP_FILTERS", "STOP_FILTERS", stop);
        // The page after saving lists the account's filters by name, which tests check.
        return step("SAVE_FILTER");
    }

    /** a receive filter for mail with the tag in its subject that also meets rule[0] (given its texts rule[1..]) */
    static void tagged(String tag, String[] actions, String... rule) throws Exception {
        // Every tagged filter also needs the tag in the subject, so only that test's "yes" and
        // "no" mails can match it.
        List<String> f = new ArrayList<>(List.of("SUBJECT_KEYWORDS", "Y", "SUBJECT_KEYWORDS_USER_TEXT_1", tag));
        // rule[0] is ticked and each later text i goes to rule[0]_USER_TEXT_i: ("SIZE_RANGE", "0",
        // "2000") posts SIZE_RANGE=Y, SIZE_RANGE_USER_TEXT_1=0 and SIZE_RANGE_USER_TEXT_2=2000.
        for (int i = 0; i < rule.length; i++) f.addAll(i == 0 ? List.of(rule[0], "Y") : List.of(rule[0] + "_USER_TEXT_" + i, rule[i]));
        // Named after the tag, a receive filter ("R") that does not stop later filters ("N").
        filter(tag, "R", "N", actions, f.toArray(new String[0]));
    }

    /** a message from carol to fran; "Name: value" entries replace or add headers, "Body: text" sets the text */
    static MimeMessage message(String subject, String... headers) throws Exception {
        MimeMessage m = new MimeMessage(GreenMailUtil.getSession(smtp));
        // From and To are defaults that a "From: ..." or "To: ..." entry replaces, since setHeader
        // overwrites.
        m.setFrom("carol@example.com");
        m.setHeader("To", "fran@localhost");
        // A null subject leaves the mail without a Subject header, because JavaMail's setSubject
        // removes the header on null.
        m.setSubject(subject);
        m.setText("Hello");
        for (String h : headers) {
            // Split at the first ": " only, so a value may itself contain ": "; an entry with no
            // ": " has no nv[1] and throws.
            String[] nv = h.split(": ", 2);
            if (nv[0].equals("Body")) m.setText(nv[1]);
            else m.setHeader(nv[0], nv[1]);
        }
        return m;
    }

    static void send(MimeMessage m, String mailbox) throws Exception {
        Transport.send(m, new Address[] {new InternetAddress(mailbox + "@localhost")});
    }

    static void mail(String subject, String... headers) throws Exception {
        // Always delivered into fran's mailbox.
        send(message(subject, headers), "fran");
    }

    /** how many copies of this subject GreenMail holds (the POP check removes the fetched ones) */
    static int delivered(String subject) throws Exception {
        int n = 0;
        for (MimeMessage m : mail.getReceivedMessages()) n += subject.equals(m.getSubject()) ? 1 : 0;
        return n;
    }

    static void checkMail() throws Exception {
        admin.get("PG=CHECK_EMAIL");
    }

    /** mail "TAG yes" was deleted by its filter, mail "TAG no" was not */
    static void assertDeletedOnlyYes(String... tags) throws Exception {
        for (String t : tags) {
            // Each "yes" mail must be only in Trash and each "no" mail only in Inbox; a copy kept
            // in both would give "Inbox,Trash" and fail.
            assertEquals(t, "Trash", folders(t + " yes"));
            assertEquals(t, "Inbox", folders(t + " no"));
        }
    }

    @Test
    public void addressAndContactRulesMatchTheirMailOnly() throws Exception {
        // Adds gina as a contact so IN_CONTACTS matches her address and NOT_IN_CONTACTS does not.
        ContactsNotesFilesTest.saveContact(admin, "", "Gina", "Gray", "gina", "", "NAME", "gina@example.com", "");
        tagged("touser", DELETE, "TO_USER");
        tagged("onlyto", DELETE, "ONLY_TO_USER");
        tagged("ccuser", DELETE, "CC_USER");
        tagged("fromuser", DELETE, "FROM_USER", "lee@example.com");
        tagged("sentto", DELETE, "SENT_TO_SPECIFIC", "sales@localhost");
        tagged("rcptword", DELETE, "RECIPIENT_KEYWORDS", "support");
        tagged("senderword", DELETE, "SENDER_KEYWORDS", "billing");
        tagged("ccword", DELETE, "CC_KEYWORDS", "board");
        tagged("known", DELETE, "IN_CONTACTS");
        tagged("stranger", DELETE, "NOT_IN_CONTACTS");
        // fran appears among several To recipients; the "no" mail has fran only in Cc, which the
        // CC_USER rule matches instead.
        mail("touser yes", "To: dan@example.com, Fran <fran@localhost>");
        mail("touser no", "To: dan@example.com", "Cc: fran@localhost");
        // With no extra headers, fran is the only To recipient.
        mail("onlyto yes");
        mail("onlyto no", "Cc: dan@example.com");
        mail("ccuser yes", "To: dan@example.com", "Cc: fran@localhost");
        mail("ccuser no");
        mail("fromuser yes", "From: Lee <lee@example.com>");
        mail("fromuser no");
        mail("sentto yes", "To: sales@localhost");
        mail("sentto no");
        mail("rcptword yes", "To: support@example.com");
        mail("rcptword no");
        mail("senderword yes", "From: billing@example.com");
        mail("senderword no");
        mail("ccword yes", "Cc: board@example.com");
        mail("ccword no", "Cc: dan@example.com");
        // The contact matches by address even with a display name around it.
        mail("known yes", "From: Gina <gina@example.com>");
        mail("known no", "From: hal@example.com");
        mail("stranger yes", "From: hal@example.com");
        mail("stranger no", "From: gina@example.com");
        checkMail();
        assertDeletedOnlyYes("touser", "onlyto", "ccuser", "fromuser", "sentto", "rcptword", "senderword", "ccword", "known", "stranger");
    }

    @Test
    public void contentRulesMatchTheirMailOnly() throws Exception {
        tagged("bodyword", DELETE, "MESSAGE_KEYWORDS", "pineapple");
        tagged("headerword", DELETE, "HEADER_KEYWORDS", "zebra");
        tagged("priority", DELETE, "HIGH_PRIORITY");
        tagged("attached", DELETE, "HAS_ATTACHMENT");
        // The range's two texts are its bounds.
        tagged("sized", DELETE, "SIZE_RANGE", "0", "2000");
        mail("bodyword yes", "Body: I like pineapple");
        mail("bodyword no", "Body: I like apples");
        mail("headerword yes", "X-Mood: zebra");
        mail("headerword no", "X-Mood: lion");
        mail("priority yes", "X-Priority: 1");
        mail("priority no", "X-Priority: 3");
        MimeBodyPart text = new MimeBodyPart(), file = new MimeBodyPart();
        text.setText("See the file");
        file.setText("notes");
        file.setFileName("notes.txt");
        MimeMessage withFile = message("attached yes");
        withFile.setContent(new MimeMultipart(text, file));
        send(withFile, "fran");
        mail("attached no");
        mail("sized yes");
        // A 5000-character body puts this mail outside the range that the short default body falls
        // inside.
        mail("sized no", "Body: " + "x".repeat(5000));
        checkMail();
        assertDeletedOnlyYes("bodyword", "headerword", "priority", "attached", "sized");
    }

    @Test
    public void blacklistRulesLookUpTheRelaysInTheirOwnZone() throws Exception {
        tagged("spamcop", DELETE, "SPAMCOP_BLACKLIST");
        tagged("spamhaus", DELETE, "SPAMHAUS_BLACKLIST");
        // dnsmasq lists 192.0.2.99 at SpamCop only and 192.0.2.98 at Spamhaus only
        mail("spamcop yes", "Received: from relay.example.com ([192.0.2.99]) by mx.example.com");
        // .98 is listed only under Spamhaus, so the SpamCop rule leaves this mail alone.
        mail("spamcop no", "Received: from relay.example.com ([192.0.2.98]) by mx.example.com");
        mail("spamhaus yes", "Received: from relay.example.com ([192.0.2.98]) by mx.example.com");
        mail("spamhaus no", "Received: from relay.example.com ([192.0.2.99]) by mx.example.com");
        checkMail();
        assertDeletedOnlyYes("spamcop", "spamhaus");
    }

    @Test
    public void moveCopyDeleteAndPermanentDeleteFileTheMail() throws Exception {
        // SPAM is the folder id given as the move or copy target.
        tagged("moveme", new String[] {"MOVE", "Y", "MOVE_USER_TEXT_1", SPAM});
        tagged("copyme", new String[] {"COPY", "Y", "COPY_USER_TEXT_1", SPAM});
        tagged("trashme", DELETE);
        tagged("dropme", new String[] {"PDELETE", "Y"});
        for (String s : new String[] {"moveme", "copyme", "trashme", "dropme"}) mail(s);
        checkMail();
        // Move leaves only the Spam copy, copy keeps the Inbox one too, delete files the mail in
        // Trash, and PDELETE stores nothing.
        assertEquals("Spam", folders("moveme"));
        assertEquals("Inbox,Spam", folders("copyme"));
        assertEquals("Trash", folders("trashme"));
        assertEquals("", folders("dropme"));
    }

    @Test
    public void mailFiledByAFilterIsFetchedOnceFromAnAccountThatLeavesItOnTheServer() throws Exception {
        // REMOVE_MSGS Y on this account; by the test's name it leaves mail on the server, yet the
        // mail must be stored only once.
        String kept = addAccount("kept", pop3, "REMOVE_MSGS", "Y");
        tagged("keepme", new String[] {"MOVE", "Y", "MOVE_USER_TEXT_1", SPAM});
        send(message("keepme"), "kept");
        checkMail();
        // The second check meets the same mail again; a single Spam copy shows it is not filed
        // twice.
        checkMail();
        admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + kept);
        assertEquals("Spam", folders("keepme"));
    }

    @Test
    public void forwardReplyAndRedirectAreSentAndSendFiltersActOnWhatIsSent() throws Exception {
        tagged("fwdme", new String[] {"FORWARD", "Y", "FORWARD_USER_TEXT_1", "nina@example.com"});
        tagged("redirme", new String[] {"REDIRECT", "Y", "REDIRECT_USER_TEXT_1", "olga@example.com"});
        tagged("replyme", new String[] {"REPLY", "Y", "REPLY_USER_TEXT_1", "Away until Monday"});
        // Mail without a subject cannot be tagged, so this filter matches the sender instead.
        filter("no subject", "R", "N", new String[] {"REPLY", "Y", "REPLY_USER_TEXT_1", "Away"},
            "FROM_USER", "Y", "FROM_USER_USER_TEXT_1", "quinn@example.com");
        // A send filter ("S") for mail sent to olga, moving it to Spam.
        filter("to olga", "S", "N", new String[] {"MOVE", "Y", "MOVE_USER_TEXT_1", SPAM},
            "SENT_TO_SPECIFIC", "Y", "SENT_TO_SPECIFIC_USER_TEXT_1", "olga@example.com");
        mail("fwdme");
        mail("redirme");
        mail("replyme", "From: Pat <pat@example.com>");
        // Sends a mail with no Subject header.
        mail(null, "From: quinn@example.com");
        checkMail();
        assertEquals("Inbox", folders("fwdme"));
        String fw = source("FW: fwdme");
        // A forward is sent From fran's name and address to the target.
        assertTrue(fw, fw.contains("From: Fran Field <fran@localhost>") && fw.contains("To: nina@example.com"));
        String redirect = source("redirme");
        // A redirect keeps the original sender and goes to the target.
        assertTrue(redirect, redirect.contains("From: carol@example.com") && redirect.contains("To: olga@example.com"));
        String reply = source("Re: replyme");
        // the quoted header is the one received: it names Pat as the sender
        assertTrue(reply, reply.contains("To: Pat <pat@example.com>") && reply.contains("Away until Monday")
            && reply.contains("From: Pat <pat@example.com>"));
        // The reply to the subjectless mail is titled "Re: (no subject)" and goes to its sender.
        assertTrue(source("Re: (no subject)").contains("To: quinn@example.com"));
        // The filters' mail waits in the Outbox until this runs, through EmailOutTest's static
        // helper.
        EmailOutTest.sendOutbox();
        // Each is delivered to GreenMail exactly once.
        for (String s : new String[] {"FW: fwdme", "redirme", "Re: replyme", "Re: (no subject)"}) assertEquals(s, 1, delivered(s));
        assertEquals("Sent", folders("FW: fwdme"));
        assertEquals("Spam", folders("redirme")); // moved there by the send filter instead of being filed in Sent
    }

    @Test
    public void filtersRunInTheirOrderUntilOneStopsAndCanBeEditedSwitchedOffAndDeleted() throws Exception {
        // "first" copies to Spam and stops later filters ("Y"); "second" deletes; both match
        // "order".
        filter("first", "R", "Y", new String[] {"COPY", "Y", "COPY_USER_TEXT_1", SPAM}, "SUBJECT_KEYWORDS", "Y", "SUBJECT_KEYWORDS_USER_TEXT_1", "order");
        String page = filter("second", "R", "N", DELETE, "SUBJECT_KEYWORDS", "Y", "SUBJECT_KEYWORDS_USER_TEXT_1", "order");
        assertTrue(page, page.contains("first") && page.contains("second"));
        String first = WebtopServer.sql("select MAIL_FILTER_ID from MAIL_FILTER where FILTER_NAME = 'first'");
        String second = WebtopServer.sql("select MAIL_FILTER_ID from MAIL_FILTER where FILTER_NAME = 'second'");
        mail("order 1");
        checkMail();
        assertEquals("Inbox,Spam", folders("order 1")); // the first filter stops the second
        // SEQ=U moves second one place up, ahead of first.
        admin.get("PG=UPDATE_FILTERS&OPTION_ACTION=SEQUENCE&ID=" + second + "&SEQ=U");
        mail("order 2");
        checkMail();
        // Now second deletes without stopping and first still copies, leaving one copy in Spam and
        // the original in Trash.
        assertEquals("Spam,Trash", folders("order 2"));
        // Only first's ACTIVE box is posted, so second is switched off.
        admin.post("/servlet/Webtop", "PG", "UPDATE_FILTERS", "OPTION_ACTION", "ACTIVE", "ACTIVE_" + first, "Y");
        mail("order 3");
        checkMail();
        // With second off, first alone copies.
        assertEquals("Inbox,Spam", folders("order 3"));

        // Editing opens the wizard on the saved filter, and each step's page shows the saved
        // values.
        page = admin.get("PG=ADD_EDIT_FILTER&ACTION=EDIT&FILTER_ID=" + first);
        assertTrue(page, page.contains("value=\"first\""));
        // Renames the filter to "moving"; the actions page shows COPY ticked and also offers
        // REDIRECT.
        page = step("SET_SEND_RECEIVE", "FILTER_NAME", "moving", "SEND_OR_RECV", "R");
        assertTrue(page, page.contains("name=\"COPY\" value=\"Y\" checked") && page.contains("name=\"REDIRECT\""));
        // Replaces COPY by MOVE; the next page offers folder choices.
        page = step("SET_ACTIONS", "MOVE", "Y");
        assertTrue(page, page.contains("<select name=\"MOVE_USER_TEXT_1\"><option value=\"3\">"));
        page = step("SET_ACTION_TEXT", "MOVE_USER_TEXT_1", SPAM);
        assertTrue(page, page.contains("name=\"SUBJECT_KEYWORDS\" value=\"Y\" checked") && page.contains("name=\"SPAMHAUS_BLACKLIST\""));
        page = step("SET_RULES", "SUBJECT_KEYWORDS", "Y");
        assertTrue(page, page.contains("name=\"SUBJECT_KEYWORDS_USER_TEXT_1\" value=\"order\""));
        // The stop step shows the saved "Y" ticked.
        assertTrue(step("SET_RULE_TEXT", "SUBJECT_KEYWORDS_USER_TEXT_1", "order").contains("name=\"STOP_FILTERS\" value=\"Y\" checked"));
        page = step("SET_STOP_FILTERS", "STOP_FILTERS", "Y");
        // The summary before saving names the move target by folder name.
        assertTrue(page, page.contains("move the email to this folder: Spam"));
        assertTrue(step("SAVE_FILTER").contains("moving"));
        mail("order 4");
        checkMail();
        // first now moves the mail to Spam, and second is still off.
        assertEquals("Spam", folders("order 4"));
        Browser peer = AdminTest.newUser(admin, "filpeer");
        try {
            // Another user opening admin's filter must not see it.
            assertFalse(peer.get("PG=ADD_EDIT_FILTER&ACTION=EDIT&FILTER_ID=" + first).contains("moving"));
        } finally {
            AdminTest.deleteUsers(admin, "filpeer");
        }
        admin.get("PG=ADD_EDIT_FILTER&ACTION=EDIT&FILTER_ID=" + first); // left unsaved: a filter added next is a new one
        page = filter("third", "R", "N", DELETE, "SUBJECT_KEYWORDS", "Y", "SUBJECT_KEYWORDS_USER_TEXT_1", "nothing");
        // Saving added a third filter next to "moving" instead of overwriting the filter opened
        // for editing.
        assertTrue(page, page.contains("moving") && page.contains("third"));

        admin.get("PG=DELETE_FILTER&ID=" + first);
        page = admin.get("PG=DELETE_FILTER&ID=" + second);
        // After both deletions, the page lists neither filter.
        assertFalse(page, page.contains("moving") || page.contains("second"));
        mail("order 5");
        checkMail();
        // third's keyword does not match and no other filter is left, so the mail stays in Inbox.
        assertEquals("Inbox", folders("order 5"));
    }

    @Test
    public void listMailSubscribesPostsToTheSubscribersAndUnsubscribes() throws Exception {
        // A mail to the list account subscribes its sender, taken from From.
        send(message("Please subscribe me", "From: Ivy <ivy@example.com>", "To: Team <team@localhost>"), "team");
        checkMail();
        assertTrue(admin.get("PG=EDIT_MAILING_LIST&ID=" + team).contains("ivy@example.com"));
        // The list mails a confirmation to the new subscriber, and that mail is stored too.
        String answer = source("Mailing list subscription successful");
        assertTrue(answer, answer.contains("To: ivy@example.com") && answer.contains("subscribed to the mailing list team@localhost"));
        // NEW_SUBSCRIBERS is split on whitespace; entries that are not addresses are reported as
        // not added.
        String page = admin.post("/servlet/Webtop", "PG", "EDIT_MAILING_LIST", "ID", team, "ACTION", "ADD_NEW", "NEW_SUBSCRIBERS", "jack@example.com nobody");
        assertTrue(page, page.contains("jack@example.com") && page.contains("Not added: nobody"));

        // ivy is a subscriber, so this is posted; kim, below, is not subscribed.
        send(message("Team news", "From: ivy@example.com", "To: Team <team@localhost>"), "team");
        send(message("Team spam", "From: kim@example.com", "To: Team <team@localhost>"), "team");
        checkMail();
        String post = source("Team news");
        // A list post is stored with a Mailing-List header naming the list.
        assertTrue(post, post.contains("Mailing-List: team@localhost"));
        EmailOutTest.sendOutbox();
        assertEquals(3, delivered("Team news")); // to the list address and, blind, to ivy and jack
        assertEquals("Inbox", folders("Team spam")); // not from a subscriber: not posted

        // The list address is only in Cc here, and the unsubscribe still takes effect.
        send(message("unsubscribe", "From: ivy@example.com", "To: dan@example.com", "Cc: Team <team@localhost>"), "team");
        checkMail();
        assertTrue(source("You have unsubscribed from the list").contains("To: ivy@example.com"));
        // jack's subscription row ID is needed for the delete links.
        String jack = WebtopServer.sql("select LIST_ADDRESS_ID from LIST_ADDRESS where ADDRESS = 'jack@example.com'");
        page = admin.get("PG=EDIT_MAILING_LIST&ID=" + team);
        assertTrue(page, page.contains("ADDR_ID=" + jack) && !page.contains("ivy@example.com"));
        admin.get("PG=EDIT_MAILING_LIST&ID=" + news + "&ACTION=DELETE&ADDR_ID=" + jack); // not an address of that list
        assertTrue(admin.get("PG=EDIT_MAILING_LIST&ID=" + team).contains("jack@example.com"));
        // Deleting under his own list removes him.
        assertFalse(admin.get("PG=EDIT_MAILING_LIST&ID=" + team + "&ACTION=DELETE&ADDR_ID=" + jack).contains("jack@example.com"));

        // The same address subscribes twice, in mixed case, and only one row results.
        send(message("subscribe", "From: Max@Example.com", "To: team@localhost"), "team");
        send(message("subscribe", "From: Max@Example.com", "To: team@localhost"), "team");
        checkMail();
        assertEquals("1", sql("select count(*) from LIST_ADDRESS where EMAIL_ACCOUNT_ID = " + team));
        send(message("unsubscribe", "From: Max@Example.com", "To: team@localhost"), "team");
        checkMail();
        // Unsubscribing removes the row; ivy and jack are already gone, so the list is empty.
        assertEquals("0", sql("select count(*) from LIST_ADDRESS where EMAIL_ACCOUNT_ID = " + team));
    }

    @Test
    public void aModeratedListPostsOnlyMailFromItsOwnAddress() throws Exception {
        // The list's own address may post even before anyone subscribes.
        send(message("News before anyone joined", "From: news@localhost", "To: News <news@localhost>"), "news");
        checkMail();
        assertTrue(source("News before anyone joined").contains("Mailing-List: news@localhost"));
        // lena is subscribed by hand.
        admin.post("/servlet/Webtop", "PG", "EDIT_MAILING_LIST", "ID", news, "ACTION", "ADD_NEW", "NEW_SUBSCRIBERS", "lena@example.com");
        send(message("News from lena", "From: lena@example.com", "To: News <news@localhost>"), "news");
        send(message("News from the editor", "From: news@localhost", "To: News <news@localhost>"), "news");
        checkMail();
        // A subscriber's post to a moderated list is not posted and stays in the Inbox.
        assertEquals("Inbox", folders("News from lena"));
        // The editor's post goes to lena as a blind copy.
        assertTrue(source("News from the editor").contains("Bcc: lena@example.com"));
    }
}
