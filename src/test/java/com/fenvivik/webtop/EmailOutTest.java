/*
 * Drives the Webtop servlet through one logged-in admin Browser to compose, save, attach to, reply
 * to and forward mail, then runs the SendOutbox task in this JVM. It then checks what a local
 * GreenMail SMTP server received and which folder each stored EMAIL row ended in. Class setup
 * starts GreenMail with SMTP and POP3 on free ports, creates two mailboxes and adds one POP
 * account for each; teardown deletes the accounts and stops GreenMail. The form, multipart, box
 * and postAsItStands helpers turn compose pages into posts as a browser would, and received()
 * looks mail up by subject, so each test sends under subjects of its own.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.fenvivik.webtop.filters.FilterAction;
import com.fenvivik.webtop.filters.FilterManager;
import com.fenvivik.webtop.filters.FilterRule;
import com.fenvivik.webtop.filters.MailFilter;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskDefinition;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Compose, drafts, attachments, reply and forward, and the Outbox sent over SMTP (GreenMail). */
public class EmailOutTest {

    /**
     * Servlet path for every post, including the hand-built multipart request.
     */
    static final String W = "/servlet/Webtop";
    static GreenMail mail;
    static ServerSetup smtp, pop3;
    /**
     * One session shared by every test and helper; setup logs it in before any account or compose
     * page is posted.
     */
    static Browser admin = new Browser();
    /**
     * EMAIL_ACCOUNT_ID values read back by addAccount, kept as strings because they are spliced
     * into queries and form fields.
     */
    static String dora, erin;

    @BeforeClass
    public static void startMailAndAddAccounts() throws Exception {
        smtp = new ServerSetup(EmailInTest.freePort(), "127.0.0.1", "smtp");
        pop3 = new ServerSetup(EmailInTest.freePort(), "127.0.0.1", "pop3");
        mail = new GreenMail(new ServerSetup[] {smtp, pop3});
        mail.start();
        // The login name and the password "pw" match what addAccount gives the POP account, so the
        // POP check can log in to each mailbox.
        mail.setUser("dora@localhost", "dora", "pw");
        mail.setUser("erin@localhost", "erin", "pw");
        // BROWSER=OTHER takes the non-IE pages; the IE test logs a second Browser in with
        // BROWSER=IE to get the HTML editor.
        admin.post(W, "USERNAME", "admin", "PASSWORD", "admin", "BROWSER", "OTHER");
        // Adding accounts needs the session logged in above, so these calls come after the login
        // post.
        dora = addAccount("dora", smtp.getPort());
        erin = addAccount("erin", smtp.getPort());
    }

    @AfterClass
    public static void removeAccountsAndStopMail() throws Exception {
        // Runs even when tests fail, so the two accounts do not stay behind for other test
        // classes.
        admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + dora);
        admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + erin);
        mail.stop();
    }

    /**
     * Adds a POP account on the shared POP3 port. The SMTP port is a parameter so the
     * failing-server test can aim an account at a port nothing listens on. FIRSTNAME (the user)
     * and LASTNAME "Out" become the display name checked on sent mail.
     */
    static String addAccount(String user, int smtpPort) throws Exception {
        admin.post(W, "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "INSERT", "NAME", user, "EMAIL_ADDRESS", user + "@localhost",
            "FIRSTNAME", user, "LASTNAME", "Out", "USERNAME", user, "PASSWORD", "pw", "ACCOUNT_TYPE", "P",
            "POP3_SERVER", "127.0.0.1", "POP3_PORT", "" + pop3.getPort(), "SMTP_SERVER", "127.0.0.1", "SMTP_PORT", "" + smtpPort);
        // The id is found by address, so this assumes one account per address.
        return WebtopServer.sql("select EMAIL_ACCOUNT_ID from EMAIL_ACCOUNT where EMAIL_ADDRESS = '" + user + "@localhost'");
    }

    /** the compose form's fields, from dora to erin, with the given ones replaced */
    static String[] form(String... more) {
        // A LinkedHashMap keeps the defaults' order while a later put replaces a value in place,
        // so overrides stay at their field's position and new keys are appended. For example,
        // form("SUBJECT", "x", "READ_RECEIPT", "Y") keeps SUBJECT between BCC and PRIORITY and
        // ends with SAVE_FOLDER, Outbox, READ_RECEIPT, Y.
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        // An empty ID saves a new message, while passing an element's ID re-saves that element, as
        // the draft test does; SAVE_FOLDER Outbox queues the mail for SendOutbox.
        String[] d = {"PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "E", "ACTION", "SAVE_ELEMENT", "ID", "", "WD_IDS", "",
            "ACCOUNT_ID", dora, "TO", "erin@localhost", "CC", "", "BCC", "", "SUBJECT", "", "PRIORITY", "3", "MESSAGE", "",
            "SAVE_FOLDER", "Outbox"};
        for (int i = 0; i < d.length; i += 2) f.put(d[i], d[i + 1]);
        // Arguments come in name/value pairs; an odd count makes more[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) f.put(more[i], more[i + 1]);
        // Flattens the map back into the alternating name, value array that admin.post takes.
        return f.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
    }

    /** posts the fields as the compose page's multipart form does, with a file in LOCAL_FILE when name is given */
    static String multipart(String name, String content, String... fields) throws Exception {
        // Fixed boundary; it must not appear in any field value or file content.
        String b = "wtOutBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each field becomes one form-data part; ISO-8859-1 encoding turns any character outside
        // that charset into '?', and the tests send only plain ASCII values.
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // The LOCAL_FILE part is always written, with an empty filename and body when name is
        // null, the way a browser submits the form with no file chosen; the closing boundary
        // carries the trailing "--".
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"LOCAL_FILE\"; filename=\"" + (name == null ? "" : name)
            + "\"\r\nContent-Type: text/plain\r\n\r\n" + (content == null ? "" : content) + "\r\n--" + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // Sent through admin so the upload reaches the same session whose compose state holds
        // earlier attachments.
        return admin.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + W))
            .header("Content-Type", "multipart/form-data; boundary=" + b)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    /**
     * The query is appended as is, so it must be empty or start with '&'; tests also call this to
     * open a fresh compose page before saving.
     */
    static String newMessage(String query) throws Exception {
        return admin.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=E&ACTION=ADD_ELEMENT_PAGE" + query);
    }

    static void sendOutbox() {
        // The task is looked up by name in the task manager and run synchronously, so its work is
        // done when this returns.
        TaskDefinition task = (TaskDefinition) ServiceManager.taskManager.getTaskDefinitions().get("SendOutbox");
        task.runTask();
        // A per-mail send failure does not set this: the failing-SMTP test passes this check while
        // its mail stays in the Outbox with ERROR_MSG set.
        assertNull(task.getLastError());
    }

    static String folderOf(String emailID) throws Exception {
        // Joins the mail to its folder to give the folder's name, which is how tests see Outbox,
        // Draft, Sent or Trash.
        return WebtopServer.sql("select F.NAME from EMAIL E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.EMAIL_ID = " + emailID);
    }

    static MimeMessage received(String subject) throws Exception {
        // Exact subject match over every message GreenMail received, Bcc copies included; the
        // first match wins, and null means none arrived, which the draft test relies on.
        for (MimeMessage m : mail.getReceivedMessages()) if (subject.equals(m.getSubject())) return m;
        return null;
    }

    @Test
    public void aComposedMailIsSentByTheAccountsSmtpAndArrivesThroughThePopCheck() throws Exception {
        // The compose page pre-fills TO from the query and lists dora's account among the sender
        // choices.
        String page = newMessage("&TO=erin@localhost");
        assertTrue(page, page.contains("name=\"TO\" size=\"60\" value=\"erin@localhost\"") && page.contains("<option value=\"" + dora + "\""));
        // PRIORITY 1 and a Bcc to a third local address exercise the headers written on send;
        // form's defaults supply the sender account and TO.
        admin.post(W, form("SUBJECT", "Hello from dora", "MESSAGE", "Hi Erin", "BCC", "frank@localhost", "PRIORITY", "1"));
        String id = EmailInTest.emailID("Hello from dora");
        // Saving into the Outbox only queues the mail; nothing is sent before the task runs.
        assertEquals("Outbox", folderOf(id));
        sendOutbox();
        assertEquals("Sent", folderOf(id));
        MimeMessage m = received("Hello from dora");
        // The From address and personal name come from the account's address and its FIRSTNAME
        // plus LASTNAME.
        assertEquals(new InternetAddress("dora@localhost", "dora Out"), m.getFrom()[0]);
        assertEquals("1", m.getHeader("X-Priority")[0]);
        // The Bcc recipient travels in the SMTP envelope only, so no Bcc header reaches a
        // delivered copy even though two copies arrive.
        assertNull(m.getHeader("Bcc"));
        assertTrue(GreenMailUtil.getBody(m).contains("Hi Erin"));
        int copies = 0;
        for (MimeMessage r : mail.getReceivedMessages()) copies += "Hello from dora".equals(r.getSubject()) ? 1 : 0;
        assertEquals(2, copies); // erin's and frank's (Bcc)
        // The POP check fetches the copy delivered to erin's mailbox and stores it for admin.
        admin.get("PG=CHECK_EMAIL");
        assertNotNull(WebtopServer.sql("select EMAIL_ID from EMAIL where FOLDER_ID = 3 and NAME = 'Hello from dora'"));
    }

    @Test
    public void aDraftStaysUnsentUntilItIsEditedAndSent() throws Exception {
        // Opens a fresh compose page, as a user would, before the save.
        newMessage("");
        admin.post(W, form("SUBJECT", "Draft one", "MESSAGE", "first words", "PRIORITY", "5", "SAVE_FOLDER", "Draft"));
        String id = EmailInTest.emailID("Draft one");
        // The task leaves Draft alone: only the Outbox is sent.
        sendOutbox();
        assertEquals("Draft", folderOf(id));
        assertNull(received("Draft one"));
        // EDIT_ELEMENT reloads the saved draft into the compose form.
        String edit = admin.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=E&ACTION=EDIT_ELEMENT&ID=" + id);
        // The hidden ID, the recipient, the body in its textarea and priority 5 all survive the
        // round trip.
        assertTrue(edit, edit.contains("name=\"ID\" value=\"" + id + "\"") && edit.contains("value=\"erin@localhost\"")
            && edit.contains("first words</textarea>") && edit.contains("value=\"5\" selected"));
        // Reposting with the draft's ID and the default SAVE_FOLDER moves that same element into
        // the Outbox, which is why folderOf(id) later finds it in Sent.
        admin.post(W, form("ID", id, "SUBJECT", "Draft one", "MESSAGE", "final words"));
        sendOutbox();
        assertEquals("Sent", folderOf(id));
        assertTrue(GreenMailUtil.getBody(received("Draft one")).contains("final words"));
    }

    @Test
    public void aFormWithoutCopyFieldsIsSaved() throws Exception {
        List<String> f = new ArrayList<>(List.of(form("SUBJECT", "No copy fields", "MESSAGE", "x", "SAVE_FOLDER", "Draft")));
        // form always puts CC, "", BCC, "" next to each other, so clearing four entries from CC
        // removes both fields with their values, as a form lacking them would post.
        f.subList(f.indexOf("CC"), f.indexOf("CC") + 4).clear();
        admin.post(W, f.toArray(new String[0]));
        assertEquals("Draft", folderOf(EmailInTest.emailID("No copy fields")));
    }

    @Test
    public void aDraftWithAReadReceiptIsSentWithoutOneWhenNoneIsAsked() throws Exception {
        // Runs once per box; both drafts are sent afterwards by the single task run below.
        for (String box : new String[] {"HTML", "plain"}) {
            // READ_RECEIPT Y makes the saved draft carry the receipt marker, which the reopened
            // page shows in its MESSAGE box.
            admin.post(W, form("SUBJECT", "Receipt once " + box, "MESSAGE", "x", "HTML_MESSAGE", "<p>x</p>", "READ_RECEIPT", "Y", "SAVE_FOLDER", "Draft"));
            String id = EmailInTest.emailID("Receipt once " + box);
            String edit = admin.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=E&ACTION=EDIT_ELEMENT&ID=" + id);
            // box undoes &lt;, so the marker is matched as the literal comment.
            assertTrue(edit, box(edit, "MESSAGE").contains("<!--read receipt-->"));
            // The HTML path resubmits the MESSAGE box as HTML_MESSAGE without READ_RECEIPT, and
            // the other branch posts the page as it stands, also without it. In both cases the
            // stored marker must not survive.
            if (box.equals("HTML")) admin.post(W, form("ID", id, "SUBJECT", "Receipt once HTML", "MESSAGE", "x", "HTML_MESSAGE", box(edit, "MESSAGE")));
            else postAsItStands(edit, "ID", id); // another browser edits the draft in the plain box
        }
        sendOutbox();
        // The received mail is multipart, with the HTML version as body part 1.
        String html = ((MimeMultipart) received("Receipt once HTML").getContent()).getBodyPart(1).getContent().toString();
        assertTrue(html, html.contains("<p>x</p>") && !html.contains("read receipt"));
        String plain = GreenMailUtil.getBody(received("Receipt once plain"));
        assertTrue(plain, plain.contains("<p>x</p>") && !plain.contains("read receipt"));
    }

    @Test
    public void filesAreAttachedAndRemovedAndTheRestArrives() throws Exception {
        // Uploads a file to the web files so it can be attached by its element ID through WD_IDS.
        ContactsNotesFilesTest.upload(admin, "from-webfiles.txt", "gamma".getBytes());
        String webfile = ContactsNotesFilesTest.fileID("from-webfiles.txt");
        // The finally removes the uploaded file's row even when an assertion fails.
        try {
            String page = newMessage("&WD_IDS=" + webfile);
            assertTrue(page, page.contains("name=\"WD_IDS\" value=\"" + webfile + "\""));
            // ACTION ADD_ATTACHMENT returns to the compose page; the same fields are posted twice
            // with different files.
            String[] fields = form("ACTION", "ADD_ATTACHMENT", "SUBJECT", "With files", "WD_IDS", webfile);
            multipart("a.txt", "alpha", fields);
            // The second page lists both uploads, so attachments are kept across requests of this
            // session, along with the form's other values.
            page = multipart("b.txt", "beta", fields);
            assertTrue(page, page.contains("value=\"a.txt\"") && page.contains("value=\"b.txt\"")
                && page.contains("name=\"TO\" size=\"60\" value=\"erin@localhost\""));
            // REMOVE_ATTACHMENT drops the file named in ATTACHED_FILE; an empty LOCAL_FILE part is
            // still sent, as the page's form does.
            page = multipart(null, null, form("ACTION", "REMOVE_ATTACHMENT", "ATTACHED_FILE", "b.txt", "SUBJECT", "With files", "WD_IDS", webfile));
            assertTrue(page, page.contains("value=\"a.txt\"") && !page.contains("b.txt"));
            // The default ACTION SAVE_ELEMENT with SAVE_FOLDER Outbox saves the mail with whatever
            // is still attached.
            multipart(null, null, form("SUBJECT", "With files", "WD_IDS", webfile));
            sendOutbox();
            MimeMultipart mixed = (MimeMultipart) received("With files").getContent();
            // A TreeMap sorts by file name, so the expected string does not depend on part order;
            // parts without a file name, the text, are skipped.
            TreeMap<String, String> files = new TreeMap<>();
            for (int i = 0; i < mixed.getCount(); i++) {
                Part p = mixed.getBodyPart(i);
                if (p.getFileName() != null) files.put(p.getFileName(), new String(p.getInputStream().readAllBytes()));
            }
            // b.txt is gone, and the web file arrives next to the local upload.
            assertEquals("{a.txt=alpha, from-webfiles.txt=gamma}", files.toString());
        } finally {
            WebtopServer.sql("delete from ELEMENT where ELEMENT_ID = " + webfile);
        }
    }

    @Test
    public void replyAndForwardQuoteTheOriginalFromTheAddressItWasSentTo() throws Exception {
        // Built on a session for the GreenMail SMTP server, with dora and erin among the
        // recipients so both mailboxes get a copy.
        MimeMessage msg = new MimeMessage(GreenMailUtil.getSession(smtp));
        msg.setFrom(new InternetAddress("carol@example.com"));
        msg.setRecipients(Message.RecipientType.TO, "erin@localhost, frank@example.com");
        msg.setRecipients(Message.RecipientType.CC, "dora@localhost, gina@example.com");
        msg.setSubject("Question");
        MimeBodyPart text = new MimeBodyPart(), file = new MimeBodyPart();
        text.setText("Are you there?");
        file.setText("the plan");
        file.setFileName("plan.txt");
        msg.setContent(new MimeMultipart(text, file));
        GreenMailUtil.sendMimeMessage(msg);
        admin.get("PG=CHECK_EMAIL");
        String id = EmailInTest.emailID("Question");

        // The reply goes to the sender, prefixes "Re: ", quotes the original under a header line
        // and preselects erin's account, the one the mail was addressed To.
        String page = admin.get("PG=REPLY_FORWARD&ACTION=REPLY&ID=" + id);
        assertTrue(page, page.contains("name=\"TO\" size=\"60\" value=\"carol@example.com\"") && page.contains("value=\"Re: Question\"")
            && page.contains("------ original message ------\nFrom: carol@example.com") && page.contains("Are you there?")
            && page.contains("<option value=\"" + erin + "\" selected"));
        // Reply-all adds the other To recipient and keeps gina in CC, while admin's own addresses,
        // erin in To and dora in Cc, are left out.
        page = admin.get("PG=REPLY_FORWARD&ACTION=REPLY_ALL&ID=" + id);
        assertTrue(page, page.contains("name=\"TO\" size=\"60\" value=\"carol@example.com, frank@example.com\"")
            && page.contains("name=\"CC\" size=\"60\" value=\"gina@example.com\""));
        // A forward prefixes "Fw: ", carries the attachment by name and quotes the text.
        page = admin.get("PG=REPLY_FORWARD&ACTION=FORWARD&ID=" + id);
        assertTrue(page, page.contains("value=\"Fw: Question\"") && page.contains("value=\"plan.txt\"") && page.contains("Are you there?"));
    }

    @Test
    public void inIEsHtmlEditorAReplyQuotesThePlainTextAndItsHeaderAsTextAndAForwardCarriesBothSameNamedFiles() throws Exception {
        MimeMessage msg = new MimeMessage(GreenMailUtil.getSession(smtp));
        msg.setFrom(new InternetAddress("carol@example.com"));
        msg.setRecipients(Message.RecipientType.TO, "erin@localhost");
        // Angle brackets in the subject and text check that each page escapes them.
        msg.setSubject("Tags <b> and <i>");
        MimeBodyPart text = new MimeBodyPart(), first = new MimeBodyPart(), second = new MimeBodyPart();
        text.setText("Write <b> for bold & <i> for italics");
        first.setText("first notes");
        first.setFileName("notes.txt");
        second.setText("second notes");
        second.setFileName("notes.txt");
        msg.setContent(new MimeMultipart(text, first, second));
        GreenMailUtil.sendMimeMessage(msg);
        admin.get("PG=CHECK_EMAIL");
        String id = EmailInTest.emailID("Tags <b> and <i>");
        // Both the reading page and the folder list escape '<' in the subject; only '<' is
        // escaped, so the '>' stays.
        for (String page : new String[] {admin.get("PG=READ_EMAIL&ID=" + id), admin.get("PG=FOLDER_DETAIL&FOLDER_ID=3&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc")})
            assertTrue(page, page.contains("Tags &lt;b> and &lt;i>") && !page.contains("<b> and <i>"));

        // A second session logged in as IE gets the HTML editor's pages without touching admin's
        // compose state.
        Browser ie = new Browser();
        ie.post(W, "USERNAME", "admin", "PASSWORD", "admin", "BROWSER", "IE");
        assertEquals("", ie.get("PG=SHOW_MESSAGE")); // a new message without a draft
        // box undoes one level of escaping, so &lt;b&gt; in the result was &amp;lt;b&amp;gt; on
        // the page: the quoted header and text were escaped into the HTML body.
        String html = box(ie.get("PG=REPLY_FORWARD&ACTION=REPLY&ID=" + id), "HTML_MESSAGE");
        assertTrue(html, html.contains("Subject:</B>&nbsp;&nbsp;Tags &lt;b&gt; and &lt;i&gt;")
            && html.contains("Write &lt;b&gt; for bold &amp; &lt;i&gt; for italics"));

        newMessage(""); // drops the files of earlier forwards
        // The forward page is posted unchanged apart from the typed line and carries no files, so
        // the two files reach the mail from the server side.
        postAsItStands(admin.get("PG=REPLY_FORWARD&ACTION=FORWARD&ID=" + id));
        sendOutbox();
        // Both attachments are named notes.txt, so they are told apart by content, which is sorted
        // because part order is not asserted.
        MimeMultipart mixed = (MimeMultipart) received("Fw: Tags <b> and <i>").getContent();
        List<String> files = new ArrayList<>();
        for (int i = 0; i < mixed.getCount(); i++)
            if (mixed.getBodyPart(i).getFileName() != null) files.add(new String(mixed.getBodyPart(i).getInputStream().readAllBytes()));
        Collections.sort(files);
        assertEquals("[first notes, second notes]", files.toString());
    }

    /** the contents of the named box of a compose page, or null when the page has no such box */
    static String box(String page, String name) {
        // (?s) lets the lazy group span lines and stop at the first </textarea> after the named
        // box; [^>]* skips the rest of the opening tag. The name goes into the pattern unquoted,
        // which works for the field names used here.
        Matcher m = Pattern.compile("(?s)name=\"" + name + "\"[^>]*>(.*?)</textarea>").matcher(page);
        // Only &lt; and &amp; are undone, &lt; first, so "&amp;lt;" becomes "&lt;" rather than
        // "<"; other entities stay as they are.
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&amp;", "&") : null;
    }

    /** posts the compose page to erin as a browser does with the page as it stands, with a line typed at the top of its first box */
    static void postAsItStands(String page, String... more) throws Exception {
        // The greedy replaceAll keeps only the SUBJECT input's value, and on a page without that
        // input it returns the page unchanged. The typed line goes above whatever the MESSAGE box
        // already holds, such as a signature or a quote.
        List<String> f = new ArrayList<>(List.of("SUBJECT", page.replaceAll("(?s).*name=\"SUBJECT\" size=\"60\" value=\"([^\"]*)\".*", "$1"),
            "MESSAGE", "Typed on top\n" + box(page, "MESSAGE")));
        // TEXT_ONLY is sent only when the page shows it checked, matching how a browser submits an
        // unchecked box by leaving it out.
        if (page.contains("name=\"TEXT_ONLY\" value=\"Y\" checked")) f.addAll(List.of("TEXT_ONLY", "Y"));
        // HTML_MESSAGE is posted only when the page has that box.
        if (box(page, "HTML_MESSAGE") != null) f.addAll(List.of("HTML_MESSAGE", box(page, "HTML_MESSAGE")));
        // Extra pairs come last, so form lets them win: postAsItStands(page, "SUBJECT", "Plain
        // news") replaces the subject read from the page.
        f.addAll(List.of(more));
        // form supplies the rest: dora's account, TO erin and SAVE_FOLDER Outbox.
        admin.post(W, form(f.toArray(new String[0])));
    }

    /** asserts that every text part of a mail holds the texts and that no text/plain part holds a tag; gives the names of its files */
    static String textPartsHold(Part p, String... texts) throws Exception {
        // Multipart parts recurse, and their file names are concatenated with no separator; "Fw:
        // Plain question" gives "" for its text part plus "plan.txt".
        if (p.isMimeType("multipart/*")) {
            String files = "";
            MimeMultipart parts = (MimeMultipart) p.getContent();
            for (int i = 0; i < parts.getCount(); i++) files += textPartsHold(parts.getBodyPart(i), texts);
            return files;
        }
        // A part with a file name counts as an attachment: its name is returned and its content is
        // not checked.
        if (p.getFileName() != null) return p.getFileName();
        String content = p.getContent().toString();
        for (String t : texts) assertTrue(content, content.contains(t));
        // A text/plain part must hold no '<', so HTML in it must have been turned into plain text.
        assertFalse(content, p.isMimeType("text/plain") && content.contains("<"));
        return "";
    }

    @Test
    public void inAnotherBrowserEveryTextPartOfANewMessageReplyOrForwardHoldsWhatWasTypedAndTheOriginal() throws Exception {
        // One plain mail with an attachment and one HTML-only mail give the reply and forward
        // pages both kinds of original.
        GreenMailUtil.sendAttachmentEmail("erin@localhost", "carol@example.com", "Plain question", "Are you in?",
            "the plan".getBytes(), "text/plain", "plan.txt", "the plan", smtp);
        GreenMailUtil.sendMessageBody("erin@localhost", "carol@example.com", "Rich question", "<p>Are you <b>out</b>?</p>", "text/html", smtp);
        admin.get("PG=CHECK_EMAIL");
        // Each pass posts the reply or forward page unchanged apart from the typed line.
        for (String action : new String[] {"REPLY", "FORWARD"}) {
            postAsItStands(admin.get("PG=REPLY_FORWARD&ACTION=" + action + "&ID=" + EmailInTest.emailID("Plain question")));
            postAsItStands(admin.get("PG=REPLY_FORWARD&ACTION=" + action + "&ID=" + EmailInTest.emailID("Rich question")));
        }
        // A new message gets its subject from the extra pair; the second one also asks for a read
        // receipt.
        postAsItStands(newMessage(""), "SUBJECT", "Plain news");
        postAsItStands(newMessage(""), "SUBJECT", "Plain news with a receipt", "READ_RECEIPT", "Y");
        sendOutbox();
        // Each text part must hold both the typed line and the original text, and only the forward
        // of the plain mail carries a file.
        assertEquals("", textPartsHold(received("Re: Plain question"), "Typed on top", "Are you in?"));
        assertEquals("plan.txt", textPartsHold(received("Fw: Plain question"), "Typed on top", "Are you in?"));
        // The HTML original's tags are gone from the plain parts, so "Are you out?" is found as
        // text.
        assertEquals("", textPartsHold(received("Re: Rich question"), "Typed on top", "Are you out?"));
        assertEquals("", textPartsHold(received("Fw: Rich question"), "Typed on top", "Are you out?"));
        assertEquals("", textPartsHold(received("Plain news"), "Typed on top"));
        MimeMessage receipt = received("Plain news with a receipt");
        assertEquals("", textPartsHold(receipt, "Typed on top"));
        // With a receipt asked for, the HTML part, body part 1, carries the marker followed by an
        // image tag.
        assertTrue(((MimeMultipart) receipt.getContent()).getBodyPart(1).getContent().toString().contains("<!--read receipt--><img"));
    }

    @Test
    public void aNewMessageStartsWithThePrimaryAccountsSignatureAndAReplyDoesNot() throws Exception {
        // The update reposts every account field together with SIGNATURE, whose text holds '&' and
        // a line break to check that both survive.
        admin.post(W, "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "UPDATE", "EMAIL_ACCOUNT_ID", dora, "NAME", "dora",
            "EMAIL_ADDRESS", "dora@localhost", "FIRSTNAME", "dora", "LASTNAME", "Out", "USERNAME", "dora", "PASSWORD", "pw",
            "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", "" + pop3.getPort(), "SMTP_SERVER", "127.0.0.1",
            "SMTP_PORT", "" + smtp.getPort(), "SIGNATURE", "Dora Out & Co\n5 Mill Lane");
        // The new message's signature comes from the primary account, so dora's account is made
        // primary.
        admin.post(W, "PG", "EMAIL_OPTIONS", "OPTION_ACTION", "UPDATE", "PRIMARY_ACCOUNT", dora);
        String page = newMessage("");
        // box undoes &amp;, so the signature is compared as typed.
        assertEquals("Dora Out & Co\n5 Mill Lane", box(page, "MESSAGE"));
        postAsItStands(page, "SUBJECT", "Signed");
        sendOutbox();
        // SMTP bodies use CRLF line ends, so '\r' is dropped before comparing.
        assertEquals("Typed on top\nDora Out & Co\n5 Mill Lane", GreenMailUtil.getBody(received("Signed")).replace("\r", ""));
        GreenMailUtil.sendTextEmail("dora@localhost", "carol@example.com", "Unsigned question", "Are you up?", smtp);
        admin.get("PG=CHECK_EMAIL");
        page = admin.get("PG=REPLY_FORWARD&ACTION=REPLY&ID=" + EmailInTest.emailID("Unsigned question"));
        // The reply box holds the quote, and the signature appears nowhere on the page.
        assertTrue(page, box(page, "MESSAGE").contains("Are you up?") && !page.contains("Mill Lane"));
    }

    @Test
    public void aMessagesReminderLinkOpensTheReminderPageWithItsSubjectAndText() throws Exception {
        GreenMailUtil.sendTextEmail("erin@localhost", "carol@example.com", "Dentist on Monday", "Bring the card.", smtp);
        admin.get("PG=CHECK_EMAIL");
        String read = admin.get("PG=READ_EMAIL&ID=" + EmailInTest.emailID("Dentist on Monday"));
        // Captures the reading page's reminder link without the servlet path; &amp; is undone
        // before the link is requested.
        Matcher link = Pattern.compile("href=\"/servlet/Webtop\\?(PG=ADD_EDIT_ELEMENT&amp;ELEMENT_TYPE=R[^\"]*)\"").matcher(read);
        assertTrue(read, link.find());
        String page = admin.get(link.group(1).replace("&amp;", "&"));
        // The reminder page takes NAME from the subject and its text from the body.
        assertTrue(page, page.contains("name=\"NAME\" size=\"50\" value=\"Dentist on Monday\"") && page.contains("Bring the card."));
        // Another user following the same link must not see admin's mail text.
        Browser bea = AdminTest.newUser(admin, "outbea");
        try {
            assertFalse(bea.get(link.group(1).replace("&amp;", "&")).contains("Bring the card."));
        } finally {
            AdminTest.deleteUsers(admin, "outbea");
        }
        // Saves a reminder with the subject and text, then checks that the Reminders folder lists
        // it.
        admin.post(W, "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "R", "ACTION", "SAVE_ELEMENT", "ID", "", "SAVE_FOLDER", "",
            "NAME", "Dentist on Monday", "REMINDER", "Bring the card.", "ADDRESSES", "", "FREQ_TYPE", "O",
            "txtRemindDate", "24-Dec-2030", "HOUR", "10", "MIN", "00", "AM_PM", "AM");
        page = admin.get("PG=FOLDER_DETAIL&FOLDER_NAME=Reminders&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc");
        assertTrue(page, page.contains(">Dentist on Monday</a>"));
    }

    @Test
    public void aSendFilterFilesTheSentMail() throws Exception {
        // The filter is built with the filter classes directly, for account 1; one past the
        // highest sequence puts it after that account's other filters.
        MailFilter filter = new MailFilter();
        filter.setAccountID(1);
        filter.setFilterName("sent secrets to the trash");
        filter.setSendOrReceive(MailFilter.SEND);
        filter.setSequence(MailFilter.readMaxSequence(1) + 1);
        filter.setActive(true);
        // insert comes first so getMailFilterID has an ID to give the rule and the action.
        filter.insert();
        try {
            FilterRule rule = FilterManager.getRule("SUBJECT_KEYWORDS");
            rule.setMailFilterID(filter.getMailFilterID());
            rule.setUserText1("secret");
            rule.insert();
            FilterAction action = FilterManager.getAction("DELETE");
            action.setMailFilterID(filter.getMailFilterID());
            action.insert();
            newMessage("");
            admin.post(W, form("SUBJECT", "The secret plan", "MESSAGE", "x"));
            admin.post(W, form("SUBJECT", "The open plan", "MESSAGE", "y"));
            sendOutbox();
            // A send filter acts after sending: the mail still reaches GreenMail.
            assertNotNull(received("The secret plan"));
            // Exactly one stored copy, filed in Trash instead of Sent, while mail the rule does
            // not match goes to Sent.
            assertEquals("1", WebtopServer.sql("select count(*) from EMAIL where NAME = 'The secret plan'"));
            assertEquals("Trash", folderOf(EmailInTest.emailID("The secret plan")));
            assertEquals("Sent", folderOf(EmailInTest.emailID("The open plan")));
        } finally {
            // Deleted through the page, which also runs when an assertion fails.
            admin.get("PG=DELETE_FILTER&ID=" + filter.getMailFilterID());
        }
    }

    @Test
    public void aFailingSmtpServerLeavesTheMailInTheOutboxWithTheError() throws Exception {
        // The new account's SMTP port comes from freePort, and nothing listens on it.
        String down = addAccount("hugo", EmailInTest.freePort());
        String id = null;
        try {
            newMessage("");
            // ACCOUNT_ID overrides form's default, so the mail goes out through that account.
            admin.post(W, form("ACCOUNT_ID", down, "SUBJECT", "Nowhere to go", "MESSAGE", "x"));
            id = EmailInTest.emailID("Nowhere to go");
            sendOutbox();
            // The failed mail stays queued in the Outbox.
            assertEquals("Outbox", folderOf(id));
            String error = WebtopServer.sql("select ERROR_MSG from EMAIL where EMAIL_ID = " + id);
            // ERROR_MSG holds the connection failure text.
            assertTrue(error, error.contains("Couldn't connect to host"));
        } finally {
            // id stays null when saving or the lookup failed, in which case there is no element to
            // delete; the account is removed either way.
            if (id != null) admin.get("PG=DELETE_ELEMENT&ELEMENT_ID=" + id + "&THIS_FOLDER_ID=6");
            admin.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + down);
        }
    }
}
