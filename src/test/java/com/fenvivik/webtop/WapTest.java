/*
 * Tests drive the web app as a WML phone through WebtopServer's Browser, whose requests carry
 * Accept: text/vnd.wap.wml. Every page is passed through wml(), which checks that it is a WML
 * deck, and id() pulls values such as element IDs or the next-page query out of the markup.
 * Browser.get and post call WebtopServer.start() themselves, so the tests need no fixed order. The
 * inbox test seeds two mails with inbox() and deletes them in a finally block; the other tests
 * create a note, a contact and an appointment by form posts and then delete them.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.fenvivik.webtop.elements.Email;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** A WAP phone (Accept: text/vnd.wap.wml): log in, the Inbox page by page, a message, a note, a contact, the calendar. */
public class WapTest {

    /**
     * Each call gives a new Browser with its own cookie store, so each phone must log in before
     * anything else.
     */
    static Browser phone() throws Exception {
        Browser b = new Browser();
        b.accept = "text/vnd.wap.wml";
        return b;
    }

    /** fails unless the page is a well-formed WML deck (the DTD is not fetched) */
    static String wml(String page) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without this the parser would try to load the external DTD named in the DOCTYPE; the
        // parse is non-validating, so only well-formedness and the root element name are checked.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A malformed page throws from parse() rather than failing the assertion; the page is the
        // assertion message, so a failure shows the whole deck.
        assertEquals(page, "wml", f.newDocumentBuilder().parse(new InputSource(new StringReader(page))).getDocumentElement().getNodeName());
        return page;
    }

    /**
     * Returns capture group 1 of the first match, so the regex needs a group:
     * "READ_NOTE&amp;ID=(\\d+)\">wap note<" on a page holding ID=42">wap note< gives "42"; no
     * match fails with the page shown.
     */
    static String id(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /**
     * Writes a MIME message to a temporary .eml file, stores an Email row for it and returns the
     * new element ID; the stored size is the length of the written file.
     */
    static int inbox(String subject, String body, long date) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("bob@localhost"));
        msg.setSubject(subject);
        msg.setText(body);
        File file = File.createTempFile("mail", ".eml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            msg.writeTo(out);
        }
        Email email = new Email();
        email.setFolderID(3); // admin's Inbox
        email.setAccountID(1);
        email.setName(subject);
        email.setSender("bob@localhost");
        // The date is the sort key for the descending listing used below.
        email.setElementDate(new Date(date));
        email.setElementSize(file.length());
        email.insert(file);
        file.delete();
        return email.getElementID();
    }

    @Test
    public void aPhoneLogsInAndReadsTheInboxPageByPage() throws Exception {
        WebtopServer.start();
        // Both mails are dated in the future, so a descending date sort puts them ahead of other
        // Inbox mail; the second is 60000 ms later and so comes first.
        long year2100 = 4102444800000L;
        // The subjects and bodies hold &, <, >, $ and a newline to check escaping: & becomes
        // &amp;, < becomes &lt;, a newline becomes <br/>, and $ is doubled because a single $
        // starts a variable reference in WML.
        int first = inbox("wap one", "Price: 5 $ & <b>\nsecond line", year2100);
        int second = inbox("wap two & <more>", "two", year2100 + 60000);
        try {
            Browser phone = phone();
            // Both logins use the same Browser; the failed one leaves the session usable for the
            // second.
            assertTrue(wml(phone.login("admin", "wrong")).contains("invalid username"));
            assertTrue(wml(phone.login("admin", "admin")).contains("PG=HOME"));
            assertTrue(wml(phone.get("PG=HOME")).contains("PG=CHECK_EMAIL"));
            // With one row per page and a descending date sort, page 1 shows only the newer mail,
            // the second one.
            String page = wml(phone.get("PG=FOLDER_DETAIL&FOLDER_ID=3&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc&DISPLAY_ROWS=1&DISPLAY_PAGE=1"));
            assertTrue(page, page.contains("ID=" + second + "\">wap two &amp; &lt;more&gt;</a>"));
            // The Next link's query is cut out of its href and &amp; is turned back into & so it
            // can be sent as a query string.
            String next = id(page, "href=\"/servlet/Webtop\\?([^\"]*)\">Next page<").replace("&amp;", "&");
            page = wml(phone.get(next));
            assertTrue(page, page.contains("PG=READ_EMAIL&amp;ID=" + first + "\""));
            // Pages are counted from 1: page 2 links back to DISPLAY_PAGE=1.
            assertTrue(page, page.contains("DISPLAY_PAGE=1&amp;DISPLAY_ROWS=1&amp;") && page.contains(">Previous page<"));
            page = wml(phone.get("PG=READ_EMAIL&ID=" + first));
            assertTrue(page, page.contains("Price: 5 $$ &amp; &lt;b&gt;<br/>second line"));
        } finally {
            // Deletes both mails even when an assertion failed, so later tests in the same run do
            // not list them.
            for (int id : new int[] {first, second}) {
                Email e = new Email();
                e.setElementID(id);
                e.delete();
            }
        }
    }

    @Test
    public void aPhoneOpensANoteAndAContact() throws Exception {
        Browser phone = phone();
        phone.login("admin", "admin");
        String page = wml(phone.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "N", "ACTION", "SAVE_ELEMENT",
            "SAVE_FOLDER", "10", "ID", "", "NAME", "wap note", "NOTE", "line one\nline & two"));
        // The saved note's ID comes from the link in the page returned by the save.
        String note = id(page, "READ_NOTE&amp;ID=(\\d+)\">wap note<");
        // The newline in the note becomes <br/> and its & is escaped.
        assertTrue(wml(phone.get("PG=READ_NOTE&ID=" + note)).contains("line one<br/>line &amp; two"));
        phone.post("/servlet/Webtop", "PG", "DELETE_ELEMENT", "ELEMENT_ID", note, "THIS_FOLDER_ID", "10");

        page = wml(phone.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "C", "ACTION", "SAVE_ELEMENT", "ID", "",
            "FILE_TYPE", "NAME", "FIRST_NAME", "Wanda", "LAST_NAME", "Phone", "NICKNAME", "wanda", "COMPANY", "",
            "EMAIL", "wanda@localhost", "CELL_PHONE", "555 1234"));
        String contact = id(page, "VIEW_CONTACT&amp;ID=(\\d+)\">wanda<");
        page = wml(phone.get("PG=VIEW_CONTACT&ID=" + contact));
        // Only the fields that were filled show; no fax was given, so no Fax line appears.
        assertTrue(page, page.contains("Cell: 555 1234") && page.contains("Email: wanda@localhost") && !page.contains("Fax"));
        phone.post("/servlet/Webtop", "PG", "DELETE_ELEMENT", "ELEMENT_ID", contact, "THIS_FOLDER_ID", "13");
    }

    @Test
    public void aPhoneSeesTheMonthAndTheTimesOfADay() throws Exception {
        // Midnight of the day in the JVM's default time zone, in milliseconds.
        long day = new SimpleDateFormat("dd-MM-yyyy").parse("15-06-2099").getTime();
        Browser desk = new Browser();
        desk.login("admin", "admin");
        // The appointment is made from a plain HTML Browser at 9:05 AM.
        desk.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "A", "ACTION", "SAVE_ELEMENT", "ID", "-1",
            "TIME", "" + day, "HOUR", "9", "MIN", "5", "AM_PM", "AM", "APPT_TEXT", "wap meeting");
        try {
            Browser phone = phone();
            phone.login("admin", "admin");
            String page = wml(phone.get("PG=CALENDAR_HOME&DATE=01-06-2099"));
            // The month page marks the 15th with a star and lists the day's appointment.
            assertTrue(page, page.contains("DATE=15-06-2099\">*15</a>") && page.contains("15: wap meeting"));
            assertTrue(page, page.contains("DATE=01-07-2099\">Next<"));
            // The day page writes the minutes with two digits.
            assertTrue(wml(phone.get("PG=VIEW_DATE&DATE=15-06-2099")).contains("9:05 wap meeting<br/>"));
        } finally {
            // The appointment is found by its start time: (9*60+5)*60000 = 32,700,000 ms after the
            // parsed midnight.
            desk.get("PG=DELETE_APPT&DATE=15-06-2099&TIME=" + (day + (9 * 60 + 5) * 60000L));
        }
    }
}
