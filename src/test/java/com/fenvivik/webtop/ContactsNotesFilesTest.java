package com.fenvivik.webtop;

import static org.junit.Assert.*;
import static com.fenvivik.webtop.WebtopServer.column;
import static com.fenvivik.webtop.WebtopServer.sql;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.WebfilesFile;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Contacts (filing, view, groups, print, as recipients), notes, and web files (upload, view, quota). */
public class ContactsNotesFilesTest {

    static final String NOTES_FOLDER = "10", WEBFILES_FOLDER = "11"; // admin's folders in sql/webtop.sql

    static String saveContact(Browser b, String id, String first, String last, String nick, String company,
                              String fileType, String email, String newGroup, String... groups) throws Exception {
        String[] f = {"PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "C", "ACTION", "SAVE_ELEMENT", "ID", id,
            "FILE_TYPE", fileType, "FIRST_NAME", first, "LAST_NAME", last, "NICKNAME", nick, "COMPANY", company,
            "EMAIL", email, "BDAY_MONTH", "", "BDAY_DAY", "", "ADDR1", "1 Main St", "ADDR2", "", "CITY", "Springfield",
            "STATE", "", "ZIP", "", "HOME_PHONE", "555-0101", "CELL_PHONE", "", "WORK_PHONE", "", "FAX", "",
            "NOTES", "says \"hi\"", "NEW_GROUP", newGroup};
        for (String g : groups) {
            f = Arrays.copyOf(f, f.length + 2);
            f[f.length - 2] = "EMAIL_GROUP";
            f[f.length - 1] = g;
        }
        return b.post("/servlet/Webtop", f);
    }

    static HttpResponse<byte[]> upload(Browser b, String name, byte[] data) throws Exception {
        String boundary = "----wtboundary42";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] fields = {"PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "W", "ACTION", "SAVE_ELEMENT", "THIS_FOLDER_ID", WEBFILES_FOLDER};
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                + fields[i + 1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"LOCAL_FILE\"; filename=\"" + name
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return b.http.send(HttpRequest.newBuilder(URI.create(WebtopServer.start() + "/servlet/Webtop"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String fileID(String name) throws Exception {
        return sql("select ELEMENT_ID from ELEMENT where FOLDER_ID = " + WEBFILES_FOLDER + " and NAME = '" + name + "'");
    }

    @Test
    public void contactsAreFiledByLetterViewedGroupedAndPrinted() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        String add = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=C&ACTION=ADD_ELEMENT_PAGE");
        assertTrue(add, add.contains("name=\"NICKNAME\""));
        saveContact(b, "", "Ann", "Zephyr", "annz", "", "NAME", "ann@example.org", "pals");
        saveContact(b, "", "", "", "ninel", "9Lives", "COMPANY", "bob@ninelives.example.org", "", "pals");
        assertEquals("Z", sql("select F.NAME from ELEMENT E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.NAME = 'annz'"));
        assertEquals("0-9", sql("select F.NAME from ELEMENT E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.NAME = 'ninel'"));

        String id = sql("select ELEMENT_ID from ELEMENT where NAME = 'annz'");
        String view = b.get("PG=VIEW_CONTACT&ID=" + id);
        assertTrue(view, view.contains("Ann Zephyr") && view.contains("ann@example.org") && view.contains("555-0101"));
        String edit = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=C&ACTION=EDIT_ELEMENT&ID=" + id);
        assertTrue(edit, edit.contains("value=\"Zephyr\"") && edit.contains("value=\"pals\" checked"));
        saveContact(b, id, "Ann", "Young", "annz", "", "NAME", "ann@example.org", "", "pals");
        assertEquals("Y", sql("select F.NAME from ELEMENT E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.NAME = 'annz'"));
        String group = b.get("PG=VIEW_CONTACT&NAME=pals");
        assertTrue(group, group.contains("annz") && group.contains("ninel"));

        String html = b.get("PG=PRINT_CONTACTS&TYPE=HTML");
        assertTrue(html, html.contains("Ann Young") && html.contains("9Lives"));
        HttpResponse<byte[]> pdf = b.http.send(HttpRequest.newBuilder(URI.create(WebtopServer.start()
            + "/servlet/Webtop?PG=PRINT_CONTACTS&TYPE=PDF")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        String text = new PdfTextExtractor(new PdfReader(pdf.body())).getTextFromPage(1);
        assertTrue(text, text.contains("Ann Young") && text.contains("9Lives") && text.contains("says \"hi\""));
        Contact young = new Contact(), other = new Contact();
        young.setElementData("LAST_NAME=Young");
        other.setElementData("LAST_NAME=young");
        assertEquals(0, young.compareTo(other)); // the print's sort by last name
    }

    @Test
    public void anotherAccountSeesNeitherTheseContactsNorTheseFiles() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        saveContact(b, "", "Olga", "Private", "olgap", "", "NAME", "olga@example.org", "");
        upload(b, "private.txt", "not for others".getBytes(StandardCharsets.ISO_8859_1));
        Browser other = AdminTest.newUser(b, "cnfother");
        try {
            assertFalse(other.get("PG=VIEW_CONTACT&ID=" + sql("select ELEMENT_ID from ELEMENT where NAME = 'olgap'")).contains("Olga Private"));
            assertFalse(other.get("PG=VIEW_FILE&ID=" + fileID("private.txt")).contains("not for others"));
        } finally {
            AdminTest.deleteUsers(b, "cnfother");
        }
    }

    @Test
    public void contactsWithNoNameOrALetterBeyondAToZAreFiledUnderMiscAndACaretKeepsTheRecordReadable() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        saveContact(b, "", "", "", "", "", "NAME", "noname@example.org", "");
        saveContact(b, "", "Zoe", "Vale", "zoev", "", "COMPANY", "zoe@example.org", "");
        String utf8 = new String("\u00d8rsted".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1); // the browser posts UTF-8
        saveContact(b, "", "Emile", utf8, "emile", "", "NAME", "emile@example.org", "");
        for (String email : new String[] {"noname", "zoe", "emile"})
            assertEquals("misc", sql("select F.NAME from ELEMENT E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.SENDER = '" + email + "@example.org'"));
        saveContact(b, "", "Jo^Ann", "Kite", "jok", "", "NAME", "jo@example.org", "");
        String view = b.get("PG=VIEW_CONTACT&ID=" + sql("select ELEMENT_ID from ELEMENT where NAME = 'jok'"));
        assertTrue(view, view.contains("Kite") && view.contains("555-0101"));
    }

    @Test
    public void namelessItemsOpenFromTheirListingsAndTheContactsSummaryCountsAllContacts() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        saveContact(b, "", "Nia", "Quill", "", "", "NAME", "nia@example.org", "quills");
        String link = "ID=" + sql("select ELEMENT_ID from ELEMENT where SENDER = 'nia@example.org'") + "\">nia@example.org</a>";
        assertTrue(b.get("PG=FOLDER_DETAIL&FOLDER_NAME=Q&SORT_FIELD=E.NAME&SORT_DIRECTION=asc").contains(link));
        assertTrue(b.get("PG=VIEW_CONTACT&ID=0&NAME=quills").contains(link));
        b.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "N", "ACTION", "SAVE_ELEMENT",
            "SAVE_FOLDER", NOTES_FOLDER, "ID", "", "NAME", "", "NOTE", "untitled");
        String notes = b.get("PG=FOLDER_DETAIL&FOLDER_NAME=Notes&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc");
        assertTrue(notes, notes.contains("ID=" + sql("select max(ELEMENT_ID) from ELEMENT where FOLDER_ID = " + NOTES_FOLDER) + "\">(no name)</a>"));
        String all = sql("select count(*) from ELEMENT E, FOLDER F where E.FOLDER_ID = F.FOLDER_ID and E.ACCOUNT_ID = 1 and F.FOLDER_TYPE = 'C'");
        String summary = b.get("PG=FOLDER_SUMMARY&FOLDER_NAME=Contacts");
        assertTrue(summary, summary.contains("Contacts</a>:\n" + all + " items"));
    }

    @Test
    public void aDraftToANicknameAndAGroupGetsTheContactsAddresses() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        saveContact(b, "", "Cleo", "Xu", "cleox", "", "NAME", "cleo@example.org", "crew");
        saveContact(b, "", "Dan", "Xu", "danx", "", "NAME", "dan@example.org", "", "crew");
        sql("insert into EMAIL_ACCOUNT (EMAIL_ACCOUNT_ID, ACCOUNT_ID, NAME, EMAIL_ADDRESS, FIRSTNAME, LASTNAME, "
            + "PRIMARY_ACCOUNT, IS_ACTIVE) values (901, 1, 'draft test', 'me@example.org', 'Me', 'Test', 'N', 'N')");
        try {
            b.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "E", "ACTION", "SAVE_ELEMENT",
                "ACCOUNT_ID", "901", "SAVE_FOLDER", "Draft", "TO", "cleox, crew", "CC", "", "BCC", "",
                "SUBJECT", "expansion test", "MESSAGE", "hello");
            assertEquals("cleo@example.org, dan@example.org", sql("select RECEIVER from EMAIL where NAME = 'expansion test'"));
        } finally {
            sql("delete from EMAIL where NAME = 'expansion test'");
            sql("delete from EMAIL_ACCOUNT where EMAIL_ACCOUNT_ID = 901");
        }
    }

    @Test
    public void aNoteIsAddedReadAndEditedInPlace() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        String add = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=N&ACTION=ADD_ELEMENT_PAGE&SAVE_FOLDER=" + NOTES_FOLDER);
        assertTrue(add, add.contains("name=\"SAVE_FOLDER\" value=\"" + NOTES_FOLDER + "\""));
        b.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "N", "ACTION", "SAVE_ELEMENT",
            "SAVE_FOLDER", NOTES_FOLDER, "ID", "", "NAME", "shopping", "NOTE", "milk\neggs");
        String id = sql("select ELEMENT_ID from ELEMENT where NAME = 'shopping'");
        String read = b.get("PG=READ_NOTE&ID=" + id);
        assertTrue(read, read.contains("shopping") && read.contains("milk<br>"));
        String edit = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=N&ACTION=EDIT_ELEMENT&ID=" + id);
        assertTrue(edit, edit.contains("milk\neggs</textarea>") && edit.contains("value=\"" + id + "\""));
        b.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "N", "ACTION", "SAVE_ELEMENT",
            "SAVE_FOLDER", NOTES_FOLDER, "ID", id, "NAME", "shopping", "NOTE", "bread");
        read = b.get("PG=READ_NOTE&ID=" + id);
        assertTrue(read, read.contains("bread") && !read.contains("milk"));
    }

    @Test
    public void anUploadedFileComesBackInlineOrThroughItsService() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        byte[] png = new byte[70000];
        for (int i = 0; i < png.length; i++) png[i] = (byte) (i * 31);
        upload(b, "picture.png", png);
        HttpResponse<byte[]> got = b.http.send(HttpRequest.newBuilder(URI.create(WebtopServer.start()
            + "/servlet/Webtop?PG=VIEW_FILE&ID=" + fileID("picture.png"))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(png, got.body());
        assertEquals("image/png", got.headers().firstValue("Content-Type").get());
        assertTrue(got.headers().firstValue("Content-Disposition").get().startsWith("inline"));

        assertTrue(new WebfilesFile().readByFolderIDExplorer(Integer.parseInt(WEBFILES_FOLDER)).get(0) instanceof WebfilesFile);

        upload(b, "memo.txt", "call home".getBytes(StandardCharsets.ISO_8859_1));
        String note = b.get("PG=VIEW_FILE&ID=" + fileID("memo.txt"));
        assertTrue(note, note.contains("call home") && note.contains("ELEMENT_TYPE=N&amp;ACTION=EDIT_ELEMENT"));
        upload(b, "carl.contact", "FIRST_NAME=Carl^LAST_NAME=Cee".getBytes(StandardCharsets.ISO_8859_1));
        String contact = b.get("PG=VIEW_FILE&ID=" + fileID("carl.contact"));
        assertTrue(contact, contact.contains("Carl Cee"));
        upload(b, "saved.eml", "From: dora@localhost\nSubject: kept mail\n\nfiled as a web file\n".getBytes(StandardCharsets.ISO_8859_1));
        String email = b.get("PG=VIEW_FILE&ID=" + fileID("saved.eml"));
        assertTrue(email, email.contains("kept mail") && email.contains("filed as a web file"));
        upload(b, "unsigned.eml", "Subject: no sender\n\nshown all the same\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(b.get("PG=VIEW_FILE&ID=" + fileID("unsigned.eml")).contains("shown all the same"));
    }

    @Test
    public void anUploadPastTheQuotaGetsTheQuotaPage() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        try {
            upload(b, "big.bin", new byte[2200000]);
            sql("update ACCOUNT set QUOTA_SIZE = 1 where ACCOUNT_ID = 1");
            b.get("PG=USERADMIN&TYPE=QUOTACALC");
            Browser again = new Browser();
            again.login("admin", "admin");
            String page = new String(upload(again, "small.bin", new byte[10]).body(), StandardCharsets.ISO_8859_1);
            assertTrue(page, page.contains("quota of 1 MB"));
            assertNull(fileID("small.bin"));
        } finally {
            sql("update ACCOUNT set QUOTA_SIZE = 0 where ACCOUNT_ID = 1");
            sql("delete from ELEMENT where NAME = 'big.bin'");
            b.get("PG=USERADMIN&TYPE=QUOTACALC");
        }
    }
}
