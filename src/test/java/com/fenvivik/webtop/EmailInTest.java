/*
 * Drives the webtop servlet as a logged-in admin against an in-process GreenMail server, with SMTP
 * and POP3 each on its own free local port. Setup creates GreenMail users and matching POP3
 * accounts for alice and bob. The tests then send mail through GreenMail's SMTP, ask the server to
 * check mail, and find the stored message by its subject through SQL. They assert on rendered
 * pages and on what is still in GreenMail's store. Mail and accounts build up across tests in the
 * shared database and mail server, so the tests look up the newest copy of a subject.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;
import static com.fenvivik.webtop.WebtopServer.column;
import static com.fenvivik.webtop.WebtopServer.sql;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.fenvivik.webtop.people.EmailAccount;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskDefinition;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Email accounts, options, checking POP3 mail (GreenMail), reading, attachments, search, trash, split screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the check test must see the first mail of each mailbox (both UID 1)
public class EmailInTest {

    /**
     * Shared by every test in the class: one mail server, its two setups, one admin session, and
     * the two account IDs as strings for use in URLs.
     */
    static GreenMail mail;
    static ServerSetup smtp, pop3;
    static Browser admin = new Browser();
    static String alice, bob;

    @BeforeClass
    public static void startMailAndAddAccounts() throws Exception {
        // Both protocols bind to the loopback address, on ports that freePort found unused.
        smtp = new ServerSetup(freePort(), "127.0.0.1", "smtp");
        pop3 = new ServerSetup(freePort(), "127.0.0.1", "pop3");
        mail = new GreenMail(new ServerSetup[] {smtp, pop3});
        mail.start();
        mail.setUser("alice@localhost", "alice", "pw");
        mail.setUser("bob@localhost", "bob", "pw");
        admin.login("admin", "admin");
        // alice leaves mail on the server and deletes it there when it is deleted here; bob's is removed when fetched
        addAccount("alice", "" + pop3.getPort(), "REMOVE_MSGS", "Y", "DELETE_REMOTE_MSGS", "Y");
        // With no extra fields, bob's account takes the form's defaults for leaving and deleting
        // mail on the server.
        addAccount("bob", "" + pop3.getPort());
        alice = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = 'alice@localhost'");
        bob = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = 'bob@localhost'");
    }

    @AfterClass
    public static void removeAccountsAndStopMail() throws Exception {
        // The accounts are deleted by the IDs kept from setup, before the mail server goes away.
        admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + alice);
        admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + bob);
        mail.stop();
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port. The socket closes when the try block ends, which
        // leaves the port open for GreenMail to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String addAccount(String user, String port, String... more) throws Exception {
        // Alternating field names and values, the pairs admin.post takes. POP3 and SMTP point at
        // the test servers. Callers pass any extra pairs in more, and they are appended after
        // these.
        String[] f = {"PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "INSERT", "NAME", user, "EMAIL_ADDRESS", user + "@localhost",
            "USERNAME", user, "PASSWORD", "pw", "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", port,
            "SMTP_SERVER", "127.0.0.1", "SMTP_PORT", "" + smtp.getPort()};
        return admin.post("/servlet/Webtop", Stream.concat(Arrays.stream(f), Arrays.stream(more)).toArray(String[]::new));
    }

    static String emailID(String subject) throws Exception {
        // max(EMAIL_ID) picks the newest stored mail when a subject arrives more than once. The
        // subject is spliced into the SQL, so it must not contain a quote. When no row matches,
        // the result is null, as the assertNull checks rely on.
        return sql("select max(EMAIL_ID) from EMAIL where NAME = '" + subject + "'");
    }

    static String waitForEmail(String subject) throws Exception {
        // Polls up to 50 times with 100 ms pauses, about 5 seconds in all. This is for mail the
        // server sends on its own, such as read reports and bounce notices. It still returns null
        // if the mail has not arrived by then.
        for (int i = 0; i < 50 && emailID(subject) == null; i++) Thread.sleep(100);
        return emailID(subject);
    }

    static String folder(String name) throws Exception {
        // Returns the folder listing newest first, so a recent subject shows up even in a full
        // folder.
        return admin.get("PG=FOLDER_DETAIL&FOLDER_NAME=" + name + "&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc");
    }

    static void send(String to, String subject) {
        GreenMailUtil.sendTextEmail(to + "@localhost", "carol@example.com", subject, "Hello " + to, smtp);
    }

    static MimeMessage message(String subject) throws Exception {
        // The session comes from the SMTP setup, so GreenMailUtil.sendMimeMessage delivers through
        // the test server. Callers add the body.
        MimeMessage msg = new MimeMessage(GreenMailUtil.getSession(smtp));
        msg.setFrom(new InternetAddress("carol@example.com"));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress("alice@localhost"));
        msg.setSubject(subject);
        return msg;
    }

    /** a message with a text part and a file part */
    static MimeMessage withFile(String subject, String words, String fileText, String fileName) throws Exception {
        MimeBodyPart text = new MimeBodyPart(), file = new MimeBodyPart();
        text.setText(words);
        file.setText(fileText);
        // Giving the second part a file name is what makes it show as an attachment. The multipart
        // has the default mixed subtype.
        file.setFileName(fileName);
        MimeMessage msg = message(subject);
        msg.setContent(new MimeMultipart(text, file));
        return msg;
    }

    static int onServer(String subject) throws Exception {
        int n = 0;
        // Counts copies of the subject across every mailbox in GreenMail's store. A copy removed
        // over POP3 no longer counts.
        for (MimeMessage m : mail.getReceivedMessages()) n += subject.equals(m.getSubject()) ? 1 : 0;
        return n;
    }

    @Test
    public void accountsAreAddedEditedMadePrimaryAndDeleted() throws Exception {
        // The current primary account is kept so that it can be restored at the end.
        String primary = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where ACCOUNT_ID = 1 and PRIMARY_ACCOUNT = 'Y'");
        assertTrue(admin.get("PG=ADD_EDIT_EMAIL_ACCOUNT&ACTION=ADD_NEW").contains("name=\"POP3_SERVER\""));
        // Port 1 has no POP3 server, so the next mail check fails for this account.
        assertTrue(addAccount("carol", "1").contains("carol@localhost"));
        String carol = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = 'carol@localhost'");
        assertTrue(admin.get("PG=CHECK_EMAIL").contains("Unable to connect to the carol account."));
        assertTrue(admin.get("PG=EMAIL_OPTIONS").contains("inactive [")); // the connection error is kept on the account
        String edit = admin.get("PG=ADD_EDIT_EMAIL_ACCOUNT&ACTION=EDIT&EMAIL_ACCOUNT_ID=" + carol);
        assertTrue(edit, edit.contains("name=\"EMAIL_ACCOUNT_ID\" value=\"" + carol + "\"") && edit.contains("value=\"carol@localhost\""));
        // The update resends the address along with the new name, and the returned page must show
        // the new name.
        String page = admin.post("/servlet/Webtop", "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "UPDATE", "EMAIL_ACCOUNT_ID", carol,
            "NAME", "Carol at home", "EMAIL_ADDRESS", "carol@localhost", "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", "1");
        assertTrue(page, page.contains("Carol at home"));
        assertTrue(EmailAccount.read(Integer.parseInt(primary)).getPrimaryAccount());
        // Making carol primary must clear the flag on the old primary. The next post restores the
        // old primary before carol is deleted.
        page = admin.post("/servlet/Webtop", "PG", "EMAIL_OPTIONS", "OPTION_ACTION", "UPDATE", "PRIMARY_ACCOUNT", carol);
        assertTrue(page, page.contains("value=\"" + carol + "\" checked"));
        assertFalse(EmailAccount.read(Integer.parseInt(primary)).getPrimaryAccount());
        admin.post("/servlet/Webtop", "PG", "EMAIL_OPTIONS", "OPTION_ACTION", "UPDATE", "PRIMARY_ACCOUNT", primary);
        page = admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + carol);
        // After the delete, the page lists the remaining accounts: alice's but not carol's.
        assertTrue(page, page.contains("alice@localhost") && !page.contains("carol@localhost"));
    }

    @Test
    public void checkEmailFetchesTheMailOfEachAccountOnce() throws Exception {
        send("alice", "For alice");
        send("bob", "For bob");
        // One check fetches one mail from each account, and a second check then finds nothing new.
        String page = admin.get("PG=CHECK_EMAIL");
        assertTrue(page, page.contains("You have 2 new message(s)."));
        page = folder("Inbox");
        assertTrue(page, page.contains("For alice") && page.contains("For bob"));
        assertTrue(admin.get("PG=CHECK_EMAIL").contains("You have 0 new message(s)."));
        // alice's account keeps its copy on the server; bob's was removed when fetched.
        assertEquals(1, onServer("For alice"));
        assertEquals(0, onServer("For bob"));
    }

    @Test
    public void checkEmailKeepsAMessageWithoutASender() throws Exception {
        MimeMessage msg = new MimeMessage(GreenMailUtil.getSession(smtp));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@localhost"));
        msg.setSubject("Nobody sent this");
        msg.setText("no From header");
        // Delivered straight into bob's mailbox, without SMTP, so the message keeps its missing
        // From header.
        mail.getManagers().getUserManager().getUserByEmail("bob@localhost").deliver(msg);
        admin.get("PG=CHECK_EMAIL");
        assertNotNull(emailID("Nobody sent this"));
        assertTrue(admin.get("PG=TEMPLATE_VIEW&ELEMENT_TYPE=E&TYPE=HTML&ID=" + emailID("Nobody sent this")).contains("no From header"));
        assertTrue(admin.get("PG=READ_EMAIL&ID=" + emailID("Nobody sent this")).contains("no From header"));
        // Checked mail lands in folder 3 in these tests. Deleting it there keeps it out of later
        // listings and exports.
        admin.get("PG=DELETE_ELEMENT&THIS_FOLDER_ID=3&ELEMENT_ID=" + emailID("Nobody sent this"));
    }

    static int unreadInInbox() throws Exception {
        String tree = admin.get("PG=VIEW_FOLDERS&FOLDER=Email");
        // Reads the number in brackets after the Inbox link in the folder tree. For example,
        // "...>Inbox</a></b> (4)..." gives 4. When no count is shown it gives 0. The (?s) flag
        // lets the pattern span line breaks.
        return tree.matches("(?s).*>Inbox</a></b> \\(\\d+\\).*") ? Integer.parseInt(tree.replaceAll("(?s).*>Inbox</a></b> \\((\\d+)\\).*", "$1")) : 0;
    }

    @Test
    public void readEmailShowsTheHtmlOrTextBodyAndCountsItRead() throws Exception {
        MimeBodyPart text = new MimeBodyPart(), html = new MimeBodyPart();
        text.setText("Hello in text, <i> marks italics");
        html.setContent("<p onclick=\"return false\">Hello in <b>HTML</b><script>var seen = 1;</script></p>", "text/html");
        MimeMultipart alternative = new MimeMultipart(text, html);
        // An alternative multipart, so the reader must pick one body. The test expects the HTML
        // one.
        alternative.setSubType("alternative");
        MimeMessage msg = message("Read me");
        msg.setContent(alternative);
        GreenMailUtil.sendMimeMessage(msg);
        admin.get("PG=CHECK_EMAIL");
        // The unread count is taken before opening the message, so reading it must lower the count
        // by exactly one.
        int unread = unreadInInbox();
        String id = emailID("Read me");
        String page = admin.get("PG=READ_EMAIL&ID=" + id + "&SHOW_HEADERS=1");
        assertTrue(page, page.contains("<b>HTML</b>") && !page.contains("Hello in text") && page.contains("Message-ID: &lt;"));
        // The HTML part is shown, but its script element and onclick handler must be stripped.
        assertFalse(page, page.contains("<script") || page.contains("onclick"));
        assertEquals(unread - 1, unreadInInbox());
        assertTrue(CalendarTest.prints(admin, page, "E").contains("Read me"));
        // With TEXT=1 the plain part is shown, and its angle brackets are escaped.
        assertTrue(admin.get("PG=READ_EMAIL&TEXT=1&ID=" + id).contains("Hello in text, &lt;i&gt; marks italics"));
        // The raw stored source starts with the Return-Path header.
        assertTrue(admin.get("PG=SHOW_SOURCE&ID=" + id).startsWith("Return-Path: "));
        page = admin.get("PG=SHOW_MESSAGE&ID=" + id);
        assertTrue(page, page.contains("<b>HTML</b>") && !page.contains("<script"));
    }

    @Test
    public void readEmailShowsATextInItsDeclaredCharsetAsWritten() throws Exception {
        MimeMessage msg = message("In UTF-8");
        // The text is sent with its UTF-8 charset declared, and the page must show the accented
        // letters decoded.
        msg.setText("Un caf\u00e9 cr\u00e8me", "UTF-8");
        GreenMailUtil.sendMimeMessage(msg);
        admin.get("PG=CHECK_EMAIL");
        String page = admin.get("PG=READ_EMAIL&ID=" + emailID("In UTF-8"));
        assertTrue(page, page.contains("Un caf\u00e9 cr\u00e8me"));
    }

    @Test
    public void readAttachmentOpensFilesAndAttachedMailAndSaveAttachmentFilesThem() throws Exception {
        MimeMessage inner = new MimeMessage(GreenMailUtil.getSession(smtp));
        inner.setFrom(new InternetAddress("dave@example.com"));
        inner.setSubject("The inner message");
        inner.setText("inner text <blink>");
        MimeBodyPart text = new MimeBodyPart(), file = new MimeBodyPart(), attached = new MimeBodyPart();
        text.setText("See the attachments");
        file.setText("some notes");
        file.setFileName("notes.txt");
        // Forcing base64 means the server must decode the part to get back "some notes".
        file.setHeader("Content-Transfer-Encoding", "base64");
        // An attached message/rfc822 part. The reader shows its text inline and can open it by the
        // file name set below.
        attached.setContent(inner, "message/rfc822");
        attached.setFileName("(email attachment)");
        MimeMessage msg = message("With attachments");
        msg.setContent(new MimeMultipart(text, file, attached));
        GreenMailUtil.sendMimeMessage(msg);
        admin.get("PG=CHECK_EMAIL");
        String id = emailID("With attachments");
        String page = admin.get("PG=READ_EMAIL&ID=" + id);
        assertTrue(page, page.contains("FILE=notes.txt") && page.contains("inner text"));
        assertEquals("some notes", admin.get("PG=READ_ATTACHMENT&ELEMENT_ID=" + id + "&FILE=notes.txt"));
        // The plus in the URL stands for the space in the name "(email attachment)".
        page = admin.get("PG=READ_ATTACHMENT&ELEMENT_ID=" + id + "&FILE=(email+attachment)");
        assertTrue(page, page.contains("The inner message") && page.contains("inner text &lt;blink&gt;"));
        page = admin.get("PG=SAVE_ATTACHMENT&ID=" + id + "&FILE=notes.txt");
        assertTrue(page, page.contains("notes.txt saved to the root directory of the webfiles."));
        // The saved file must appear as an element in folder 11, the webfiles root that the
        // confirmation names.
        assertNotNull(sql("select ELEMENT_ID from ELEMENT where FOLDER_ID = 11 and NAME = 'notes.txt'"));
    }

    @Test
    public void editingAMailPutsItsAttachmentsInTheTempFolder() throws Exception {
        // The attachment's name contains a parent-directory step.
        GreenMailUtil.sendMimeMessage(withFile("Attachment named with a path", "See the file", "climbing", "../up.txt"));
        admin.get("PG=CHECK_EMAIL");
        // The test expects the copy under target/tmp with the directory part dropped, and no file
        // one level up.
        File inTemp = new File("target/tmp/up.txt-wtTemp123^1"), above = new File("target/up.txt-wtTemp123^1");
        try {
            admin.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=E&ACTION=EDIT_ELEMENT&ID=" + emailID("Attachment named with a path"));
            assertTrue(inTemp.exists());
            assertFalse(above.exists());
        } finally {
            // Both files are deleted either way, so a rerun starts without them.
            inTemp.delete();
            above.delete();
        }
    }

    @Test
    public void deletedMailIsDeletedOnTheServerAtTheNextCheck() throws Exception {
        // alice's account deletes on the server only at the next check. So after the local delete
        // the copy is still there, and after the check it is gone.
        send("alice", "Delete me");
        admin.get("PG=CHECK_EMAIL");
        admin.get("PG=DELETE_ELEMENT&THIS_FOLDER_ID=3&ELEMENT_ID=" + emailID("Delete me"));
        assertEquals(1, onServer("Delete me"));
        admin.get("PG=CHECK_EMAIL");
        assertEquals(0, onServer("Delete me"));
        assertNull(emailID("Delete me"));
    }

    @Test
    public void deletedMailOfAnAccountThatLeavesItOnTheServerIsNotFetchedAgain() throws Exception {
        mail.setUser("fay@localhost", "fay", "pw");
        // fay's account gets REMOVE_MSGS but not DELETE_REMOTE_MSGS, so deleting here leaves the
        // server copy in place.
        addAccount("fay", "" + pop3.getPort(), "REMOVE_MSGS", "Y");
        String fay = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = 'fay@localhost'");
        try {
            send("fay", "Keep me there");
            admin.get("PG=CHECK_EMAIL");
            admin.get("PG=DELETE_ELEMENT&THIS_FOLDER_ID=3&ELEMENT_ID=" + emailID("Keep me there"));
            // The server copy must not be fetched again after the local delete.
            assertTrue(admin.get("PG=CHECK_EMAIL").contains("You have 0 new message(s)."));
            assertNull(emailID("Keep me there"));
            assertEquals(1, onServer("Keep me there"));
        } finally {
            // The account is removed even if an assert fails. The GreenMail user stays for the
            // rest of the run.
            admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + fay);
        }
    }

    @Test
    public void searchFindsMailBySubjectAndSender() throws Exception {
        send("alice", "Quarterly figures");
        admin.get("PG=CHECK_EMAIL");
        // The search form must offer folder 3 as a choice.
        assertTrue(admin.get("PG=EMAIL_SEARCH").contains("<option value=\"3\">"));
        // The lower-case "quarterly" must match "Quarterly figures". Running a search answers with
        // a link to VIEW_RESULTS, and the results page is fetched next.
        String page = admin.post("/servlet/Webtop", "PG", "EMAIL_SEARCH", "RUN_SEARCH", "Y", "SUBJECT", "quarterly", "FOLDERS", "3");
        assertTrue(page, page.contains("RUN_SEARCH=VIEW_RESULTS"));
        page = admin.get("PG=EMAIL_SEARCH&RUN_SEARCH=VIEW_RESULTS");
        assertTrue(page, page.contains("Quarterly figures") && !page.contains("For alice"));
        // Adding a sender that matches nothing must drop the message from the results.
        admin.post("/servlet/Webtop", "PG", "EMAIL_SEARCH", "RUN_SEARCH", "Y", "SUBJECT", "quarterly", "FROM", "nobody");
        assertFalse(admin.get("PG=EMAIL_SEARCH&RUN_SEARCH=VIEW_RESULTS").contains("Quarterly figures"));
    }

    @Test(timeout = 120000)
    public void exportedFolderImportsBackAndEmptyTrashClearsIt() throws Exception {
        send("alice", "Round trip");
        admin.get("PG=CHECK_EMAIL");
        String mbox = admin.get("PG=EMAIL_OPTIONS&OPTION_ACTION=EXPORT&EXP_FOLDER_ID=3&EXP_TYP=T");
        // Type T gives mbox text, where each message starts with a "From " line naming the sender.
        assertTrue(mbox, mbox.startsWith("From carol@example.com ") && mbox.contains("Subject: Round trip"));
        // Type Z gives a zip, which starts with "PK", and type G gives gzip, which starts with
        // bytes 1f 8b.
        assertTrue(admin.get("PG=EMAIL_OPTIONS&OPTION_ACTION=EXPORT&EXP_FOLDER_ID=3&EXP_TYP=Z").startsWith("PK"));
        assertTrue(admin.get("PG=EMAIL_OPTIONS&OPTION_ACTION=EXPORT&EXP_FOLDER_ID=3&EXP_TYP=G").startsWith("\u001f\u008b"));
        admin.get("PG=EMAIL_OPTIONS&OPTION_ACTION=EXPORT&EXP_FOLDER_ID=3"); // no export type
        assertTrue(new String(Files.readAllBytes(Paths.get("target/logs/errorLog.log"))).contains("Exception in EmailOptions export"));
        // A second mbox entry without a From header is appended, and both must import.
        String in = mbox + "\nFrom nobody Thu Dec 17 10:00:00 2026\nSubject: Sent by nobody\n\nno From header\n";
        String b = "wtboundary";
        // A multipart form built by hand, because the import needs a file upload. The mail is
        // imported into folder 8, which the Trash check below lists.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"PG\"\r\n\r\nEMAIL_OPTIONS\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"OPTION_ACTION\"\r\n\r\nIMPORT\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"IMP_FOLDER_ID\"\r\n\r\n8\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"MBOX_FILE\"; filename=\"in.mbox\"\r\n\r\n" + in + "\r\n--" + b + "--\r\n";
        String page = admin.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/Webtop"))
            .header("Content-Type", "multipart/form-data; boundary=" + b)
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1)));
        assertTrue(page, page.contains("name=\"NUM_MSGS\"") && page.contains("PG=EMAIL_OPTIONS"));
        assertTrue(folder("Trash").contains("Round trip") && folder("Trash").contains("Sent by nobody"));
        // Lists the JVM's open file descriptors through /proc, which works only on Linux.
        String fds = new String(new ProcessBuilder("ls", "-l", "/proc/" + ProcessHandle.current().pid() + "/fd").start().getInputStream().readAllBytes());
        assertFalse(fds, fds.contains("importTempFile")); // each message's temp file is closed again
        page = admin.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/Webtop"))
            .header("Content-Type", "multipart/form-data; boundary=" + b)
            .POST(HttpRequest.BodyPublishers.ofString(body.replace(in, "").replace("in.mbox", ""), StandardCharsets.ISO_8859_1)));
        assertTrue(page, page.contains("document.location.href")); // no file chosen: back to the options
        admin.get("PG=EMPTY_TRASH");
        assertFalse(folder("Trash").contains("Round trip"));
    }

    @Test
    public void theScheduledCheckFetchesMailAndTheBrowserPollReportsIt() throws Exception {
        // The browser's update poll is sent once before the mail arrives, and again after the task
        // runs.
        HttpRequest.Builder poll = HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/WebtopUpdate"));
        admin.send(poll);
        send("alice", "Fetched on schedule");
        ((TaskDefinition) ServiceManager.taskManager.getTaskDefinitions().get("CheckPOPMail")).runTask();
        assertTrue(admin.send(poll).contains("CMD_NEW_EMAIL"));
        assertNotNull(emailID("Fetched on schedule"));
    }

    @Test
    public void theReadReceiptImageNeedsNoSessionAndFilesAReport() throws Exception {
        send("alice", "Tracked");
        admin.get("PG=CHECK_EMAIL");
        // A fresh Browser has no session. The receipt image must still load with only the account
        // ID and email ID.
        String gif = new Browser().get("PG=READ_EMAIL&AID=" + alice + "&ID=" + emailID("Tracked") + "&X=.gif");
        assertTrue(gif.startsWith("GIF"));
        // The read report goes out as a new mail, sent asynchronously, so the test waits for it.
        assertNotNull(waitForEmail("Read: Tracked"));
    }

    @Test
    public void readEmailWithBounceQueuesAnUndeliverableNotice() throws Exception {
        send("alice", "Unwanted");
        admin.get("PG=CHECK_EMAIL");
        // BOUNCE=1 sends an undeliverable notice back to carol, the sender, through the test
        // server.
        assertTrue(admin.get("PG=READ_EMAIL&BOUNCE=1&ID=" + emailID("Unwanted")).contains("undeliverable email response was sent"));
        // The notice is fetched as it arrives, and its source must name carol and the original
        // subject.
        String notice = admin.get("PG=SHOW_SOURCE&ID=" + waitForEmail("Undelivered Mail Returned to Sender"));
        assertTrue(notice, notice.contains("To: carol@example.com") && notice.contains("Subject: Unwanted"));
    }

    @Test
    public void theMailAndMailAccountsOfOneUserAreNoneOfAnothers() throws Exception {
        GreenMailUtil.sendMimeMessage(withFile("Hush mail", "Hush words", "Hush notes", "hush.txt"));
        admin.get("PG=CHECK_EMAIL");
        String id = emailID("Hush mail");
        addAccount("gus", "1", "SIGNATURE", "Hush signature");
        String gus = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = 'gus@localhost'");
        // A second user, who must not see or change anything of admin's.
        Browser peer = AdminTest.newUser(admin, "inpeer");
        try {
            peer.post("/servlet/Webtop", "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "INSERT", "NAME", "peer", "EMAIL_ADDRESS", "peer@localhost",
                "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", "1");
            String peerAccount = sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = 'peer@localhost'");
            assertFalse(peer.get("PG=ADD_EDIT_EMAIL_ACCOUNT&ACTION=EDIT&EMAIL_ACCOUNT_ID=" + gus).contains("gus@localhost"));
            assertFalse(peer.get("PG=SHOW_MESSAGE&ACCOUNT_ID=" + gus).contains("Hush"));
            // An update from the other user must leave the name of admin's account unchanged.
            peer.post("/servlet/Webtop", "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "UPDATE", "EMAIL_ACCOUNT_ID", gus, "NAME", "taken",
                "EMAIL_ADDRESS", "gus@localhost", "ACCOUNT_TYPE", "P");
            assertEquals("gus", sql("select NAME from EMAIL_ACCOUNT where EMAIL_ACCOUNT_ID = " + gus));
            // None of these pages may show the hidden mail to the other user.
            for (String pg : new String[] {"SHOW_SOURCE&ID=", "SHOW_MESSAGE&ID=", "REPLY_FORWARD&ACTION=FORWARD&ID=", "READ_ATTACHMENT&FILE=hush.txt&ELEMENT_ID="})
                assertFalse(pg, peer.get("PG=" + pg + id).contains("Hush"));
            peer.get("PG=SAVE_ATTACHMENT&FILE=hush.txt&ID=" + id);
            assertNull(sql("select ELEMENT_ID from ELEMENT where NAME = 'hush.txt'"));
            // A receipt request that names the peer's own account but admin's mail.
            new Browser().get("PG=READ_EMAIL&AID=" + peerAccount + "&ID=" + id + "&X=.gif");
            // A report is still sent, but only with the generic subject, never the real one.
            assertNotNull(waitForEmail("Read: a message"));
            assertNull(emailID("Read: Hush mail"));
        } finally {
            // The peer user and the extra account are removed even when an assert fails.
            AdminTest.deleteUsers(admin, "inpeer");
            admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + gus);
        }
    }

    @Test
    public void folderBounceOfAnotherAccountsMailSendsNothing() throws Exception {
        send("alice", "Not theirs");
        admin.get("PG=CHECK_EMAIL");
        try {
            // Another user's bounce request for alice's mail must not send a notice.
            String page = AdminTest.newUser(admin, "eiother").get("PG=FOLDER_DETAIL&FOLDER_NAME=Inbox&SORT_FIELD=ELEMENT_DATE"
                + "&SORT_DIRECTION=desc&BOUNCE=1&ELEMENT_ID=" + emailID("Not theirs"));
            assertFalse(page, page.contains("undeliverable email response was sent"));
        } finally {
            AdminTest.deleteUsers(admin, "eiother");
        }
    }

    @Test
    public void splitScreenTurnsOnAndOff() throws Exception {
        String page = admin.get("PG=SPLIT_SCREEN&SPLIT_SCREEN=1");
        // With split screen on, the page holds a message frame and links the Inbox with
        // LAST_FOLDER.
        assertTrue(page, page.contains("name=\"message\"") && page.contains("FOLDER_NAME=Inbox&amp;LAST_FOLDER=1"));
        // While split screen is on, searches go to the FRAME view instead of straight to the
        // results.
        assertTrue(admin.post("/servlet/Webtop", "PG", "EMAIL_SEARCH", "RUN_SEARCH", "Y", "SUBJECT", "x").contains("RUN_SEARCH=FRAME"));
        assertTrue(admin.get("PG=EMAIL_SEARCH&RUN_SEARCH=FRAME").contains("RUN_SEARCH=VIEW_RESULTS&amp;SPLIT=1"));
        // Turning split screen off removes the message frame.
        assertFalse(admin.get("PG=SPLIT_SCREEN&SPLIT_SCREEN=0").contains("name=\"message\""));
    }
}
