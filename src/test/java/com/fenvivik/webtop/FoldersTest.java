/*
 * Drives the webtop front end over HTTP as an admin and checks the returned HTML by string and
 * regex matching. Before each test, logIn opens a fresh admin session and reads the id of that
 * account's Notes folder; addFolder and addNote build on that id, and find pulls ids out of the
 * pages. The folder tree keeps its expand and collapse state in a global settings note. Before any
 * test, the class records whether that note already exists; after all tests, it deletes the note
 * only if it was not there at the start.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.WebtopServer.Browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Folder tree and admin, listings, explorer, summary, move, delete, rename and print of items. */
public class FoldersTest {

    static final String W = "/servlet/Webtop";
    /**
     * Set once before any test runs and read once after all of them, so it is static while b and
     * notes are replaced for every test.
     */
    static boolean hadSettings;
    Browser b;
    String notes;

    /** the tree saves its state in the settings note; a note this class made is removed again */
    @BeforeClass
    public static void lookForSettings() throws Exception {
        // The ID group is \d*, so a settings page whose ID field is empty still matches but yields
        // a zero-length id, which makes hadSettings false.
        hadSettings = settingsID(admin()).length() > 0;
    }

    @AfterClass
    public static void removeSettingsMadeHere() throws Exception {
        Browser a = admin();
        // The static hook has no per-test session, so it logs in again; the id is looked up afresh
        // because a test may have created the note after lookForSettings ran.
        if (!hadSettings) a.get("PG=DELETE_ELEMENT&ELEMENT_ID=" + settingsID(a));
    }

    static Browser admin() throws Exception {
        // Every call opens its own session, which lets tests check that state written through one
        // login shows up in another.
        Browser a = new Browser();
        a.login("admin", "admin");
        return a;
    }

    static String settingsID(Browser a) throws Exception {
        return find(a.get("PG=SETTINGS&TYPE=GLOBAL&TEMPLATE=/settings.vm"), "name=\"ID\" value=\"(\\d*)\"");
    }

    @Before
    public void logIn() throws Exception {
        b = admin();
        notes = find(b.get("PG=VIEW_FOLDERS&FOLDER=Notes"), "selectFolder\\((\\d+)\\)\">Notes<");
    }

    static String find(String page, String regex) {
        // Only the first match counts, and only group 1 is returned, so every regex passed here
        // needs exactly one capturing group; a miss fails the test with the regex and the whole
        // page as the message.
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " in " + page, m.find());
        return m.group(1);
    }

    String addFolder(String name) throws Exception {
        // The new id is read from the tree in the response by the folder's link text, and the name
        // goes into the regex unquoted, so names must hold no regex metacharacters.
        return find(b.post(W, "PG", "FOLDER_ADMIN", "ACTION", "ADD", "NODE", notes, "FOLDER_NAME", name, "TOP_FOLDER_ID", notes),
            "selectFolder\\((\\d+)\\)\">" + name + "<");
    }

    String list(String folder) throws Exception {
        return b.get("PG=FOLDER_DETAIL&FOLDER_ID=" + folder + "&SORT_FIELD=NAME&SORT_DIRECTION=asc");
    }

    String addNote(String folder, String name, String text) throws Exception {
        b.post(W, "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "N", "ACTION", "SAVE_ELEMENT", "SAVE_FOLDER", folder, "ID", "",
            "NAME", name, "NOTE", text);
        // The save response is ignored; the id comes from an ascending name listing of the folder
        // instead, and if names repeat, the first matching link wins.
        return find(list(folder), "READ_NOTE&amp;ID=(\\d+)\">" + name + "<");
    }

    @Test
    public void theTreeExpandsAndCollapsesAndTheSettingsKeepIt() throws Exception {
        String sub = addFolder("FT tree");
        String tree = "PG=VIEW_FOLDERS&TOP_FOLDER_ID=" + notes;
        // Collapsing Notes in session b has to hide the subfolder from a second, independent admin
        // session as well, which shows that the tree state lives in the shared settings and not in
        // the session.
        assertFalse(b.get(tree + "&ACTION=COLLAPSE&ID=" + notes).contains("selectFolder(" + sub + ")"));
        Browser other = admin();
        assertFalse(other.get(tree).contains("selectFolder(" + sub + ")"));
        assertTrue(b.get(tree + "&ACTION=EXPAND&ID=" + notes).contains("selectFolder(" + sub + ")"));
        assertTrue(other.get(tree).contains("selectFolder(" + sub + ")"));
        // The root id is the first TOP_FOLDER_ID link on the home page, and expanding it must show
        // Notes as a child.
        String root = find(b.get("PG=HOME"), "TOP_FOLDER_ID=(\\d+)");
        assertTrue(b.get("PG=VIEW_FOLDERS&TOP_FOLDER_ID=" + root + "&ACTION=EXPAND&ID=" + root).contains("selectFolder(" + notes + ")"));
    }

    @Test
    public void aFolderNameWithMarkupShowsAsText() throws Exception {
        String page = b.post(W, "PG", "FOLDER_ADMIN", "ACTION", "ADD", "NODE", notes, "FOLDER_NAME", "FT R&D <draft>", "TOP_FOLDER_ID", notes);
        // The ampersand stays literal, but the angle brackets must come back as entities in the
        // link text.
        assertTrue(page, page.contains("\">FT R&D &lt;draft&gt;<"));
    }

    @Test
    public void anotherAccountCannotShowMovePrintOrDeleteTheseItems() throws Exception {
        String id = addNote(notes, "FT mine", "private text");
        Browser other = AdminTest.newUser(b, "ftother");
        try {
            String own = find(other.get("PG=VIEW_FOLDERS&FOLDER=Notes"), "selectFolder\\((\\d+)\\)\">Notes<");
            // The other account must not see admin's Notes folder when it asks for admin's folder
            // id as its top folder.
            assertFalse(other.get("PG=VIEW_FOLDERS&TOP_FOLDER_ID=" + notes).contains("selectFolder(" + notes + ")"));
            assertFalse(other.get("PG=TEMPLATE_VIEW&ELEMENT_TYPE=N&TYPE=HTML&ID=" + id).contains("private text"));
            // Neither the other account nor admin may move the note into the other account's
            // Notes, and the other account may not delete it; the listing after that proves the
            // note is still in place.
            other.post(W, "PG", "MOVE_ELEMENT", "ELEMENT_ID", id, "FOLDER_ID", own);
            b.post(W, "PG", "MOVE_ELEMENT", "ELEMENT_ID", id, "FOLDER_ID", own);
            other.post(W, "PG", "DELETE_ELEMENT", "ELEMENT_ID", id);
            assertTrue(list(notes).contains("ID=" + id + "\">FT mine<"));
        } finally {
            // Runs even when an assertion fails, so the extra account never outlives the test.
            AdminTest.deleteUsers(b, "ftother");
        }
    }

    @Test
    public void aFirstListingWithoutSortFieldAndAMissingExplorerFolder() throws Exception {
        addNote(notes, "FT unsorted", "x");
        // A brand-new session lists by folder name with no sort parameters and must still show the
        // note.
        assertTrue(admin().get("PG=FOLDER_DETAIL&FOLDER_NAME=Notes").contains(">FT unsorted<"));
        assertTrue(b.get("PG=FOLDER_EXPLORER&FOLDER_ID=0").contains("not found for this account"));
    }

    @Test
    public void foldersAreAddedRenamedAndDeletedButSystemFoldersStay() throws Exception {
        String sub = addFolder("FT admin");
        assertTrue(b.get("PG=FOLDER_SUMMARY&FOLDER_NAME=FT+admin").contains("FT admin</a>"));
        String page = b.post(W, "PG", "FOLDER_ADMIN", "ACTION", "RENAME", "NODE", sub, "FOLDER_NAME", "FT renamed", "TOP_FOLDER_ID", notes);
        assertTrue(page.contains("selectFolder(" + sub + ")\">FT renamed<"));
        assertFalse(b.get("PG=FOLDER_SUMMARY&FOLDER_NAME=FT+admin").contains("FT admin</a>"));
        // Renaming a system folder is refused: the tree in the response still labels Notes as
        // Notes.
        page = b.post(W, "PG", "FOLDER_ADMIN", "ACTION", "RENAME", "NODE", notes, "FOLDER_NAME", "Gone", "TOP_FOLDER_ID", notes);
        assertTrue(page.contains("selectFolder(" + notes + ")\">Notes<"));
        // Two NODE values ask for two folders to be deleted; only the user-made one goes, and
        // Notes remains.
        page = b.post(W, "PG", "FOLDER_ADMIN", "ACTION", "DELETE", "NODE", sub, "NODE", notes, "TOP_FOLDER_ID", notes);
        assertFalse(page.contains("selectFolder(" + sub + ")"));
        assertTrue(page.contains("selectFolder(" + notes + ")\">Notes<"));
    }

    @Test
    public void listingsArePagedAndSortedAndTheHomeLinksOpenThem() throws Exception {
        String f = addFolder("FT paging");
        // Notes are added out of order so that a correct result cannot come from insertion order
        // alone.
        for (String n : new String[] {"n2", "n3", "n1"}) addNote(f, n, "x");
        String page = b.get("PG=FOLDER_DETAIL&FOLDER_ID=" + f + "&SORT_FIELD=NAME&SORT_DIRECTION=desc&DISPLAY_ROWS=2");
        // Sorted by name, descending, two rows per page: page 1 holds n3 then n2, and n1 is pushed
        // to page 2.
        assertTrue(page, page.indexOf(">n3<") < page.indexOf(">n2<") && !page.contains(">n1<"));
        // The Next link is HTML-escaped, so &amp; becomes & again before the query string is
        // reused.
        String next = find(page, "href=\"/servlet/Webtop\\?([^\"]*DISPLAY_PAGE=2[^\"]*)\">Next").replace("&amp;", "&");
        page = b.get(next);
        assertTrue(page, page.contains(">n1<") && !page.contains(">n2<"));
        // The first six FOLDER_DETAIL links on the home page must each open a page with a heading,
        // so the home page needs at least six such links.
        Matcher m = Pattern.compile("\\?(PG=FOLDER_DETAIL[^\"]*)\"").matcher(b.get("PG=HOME").replace("&amp;", "&"));
        for (int i = 0; i < 6; i++) {
            assertTrue(m.find());
            assertTrue(m.group(1), b.get(m.group(1)).contains("<h1>"));
        }
    }

    @Test
    public void theExplorerListsContactsAndFiles() throws Exception {
        // A contact with a new email group is saved first, so both an address and a group have
        // something to list.
        b.post(W, "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "C", "ACTION", "SAVE_ELEMENT", "ID", "", "FILE_TYPE", "NAME",
            "FIRST_NAME", "Fay", "LAST_NAME", "Tester", "NICKNAME", "fay", "COMPANY", "", "EMAIL", "fay@example.com",
            "NEW_GROUP", "ftgroup", "EMAIL_GROUP", "ftgroup");
        String page = b.get("PG=FOLDER_EXPLORER&FOLDER_NAME=Contacts&HANDLER=to");
        // With HANDLER=to, the explorer must offer both the contact's address and the group as TO
        // targets.
        assertTrue(page, page.contains("TO=fay@example.com") && page.contains("TO=ftgroup"));
        assertTrue(b.get("PG=FOLDER_EXPLORER&FOLDER_NAME=Webfiles").contains("<h1>Webfiles</h1>"));
    }

    @Test
    public void theSummaryShowsTheFolderAndItsCounts() throws Exception {
        String f = addFolder("FT summary");
        addNote(f, "s1", "12345");
        // The note text 12345 is five characters, which matches the 5 bytes in the summary, with
        // one item and nothing unread.
        assertTrue(b.get("PG=FOLDER_SUMMARY&FOLDER_NAME=FT+summary").contains("FT summary</a>:\n1 items, 0 not viewed, 5 bytes"));
    }

    @Test
    public void aNoteMovesIntoAnotherFolder() throws Exception {
        String f = addFolder("FT move");
        String id = addNote(notes, "to move", "x");
        b.post(W, "PG", "MOVE_ELEMENT", "ELEMENT_ID", id, "FOLDER_ID", f, "THIS_FOLDER_ID", notes);
        assertTrue(list(f).contains("ID=" + id + "\">to move<"));
        // The move must also take the note out of its old folder, not just copy it.
        assertFalse(list(notes).contains("ID=" + id + "\""));
    }

    @Test
    public void checkedItemsAreDeleted() throws Exception {
        String f = addFolder("FT delete");
        String a = addNote(f, "d1", "x"), c = addNote(f, "d2", "x");
        addNote(f, "d3", "x");
        // Both ELEMENT_ID values are deleted in one request, and the response is the folder
        // listing, in which only d3 is left.
        String page = b.post(W, "PG", "DELETE_ELEMENT", "ELEMENT_ID", a, "ELEMENT_ID", c, "THIS_FOLDER_ID", f);
        assertTrue(page, page.contains(">d3<") && !page.contains(">d1<") && !page.contains(">d2<"));
    }

    @Test
    public void anItemIsRenamedInTheFolderShownLast() throws Exception {
        String id = addNote(notes, "old name", "x");
        // No folder id is sent; the response lists the folder shown last, which is Notes from the
        // listing inside addNote.
        String page = b.post(W, "PG", "RENAME_ELEMENT", "ID", id, "NAME", "new name");
        assertTrue(page, page.contains("ID=" + id + "\">new name<"));
    }

    @Test
    public void aNotePrintsAsHtmlAndPdf() throws Exception {
        // The name and text hold quotes, a backslash and a CRLF, so escaping and line breaks can
        // be checked.
        String id = addNote(notes, "print \"me\"", "say \"hi\" C:\\new\r\nline two");
        String html = b.get("PG=TEMPLATE_VIEW&ELEMENT_TYPE=N&TYPE=HTML&ID=" + id);
        assertTrue(html, html.contains("print &quot;me&quot;") && html.contains("say &quot;hi&quot; C:\\new") && html.contains("line two"));
        // The PDF view is only checked for the %PDF header at the start of the body.
        assertTrue(b.get("PG=TEMPLATE_VIEW&ELEMENT_TYPE=N&TYPE=PDF&ID=" + id).startsWith("%PDF"));
    }

    @Test
    public void theEmailFolderShowsTheAccountsAndMailGoesToTheTrash() throws Exception {
        // A POP3 account is needed before mail can be saved; its servers are on the loopback
        // address.
        b.post(W, "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "INSERT", "NAME", "FT mail", "EMAIL_ADDRESS", "ft@example.com",
            "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", "1", "SMTP_SERVER", "127.0.0.1", "SMTP_PORT", "1");
        String status = b.get("PG=FOLDER_DETAIL&FOLDER_NAME=Email&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc");
        // The account id sits in the table line after the one that ends with the account's
        // address.
        String acct = find(status, "ft@example.com</td>.*\\n.*EMAIL_ACCOUNT_ID=(\\d+)");
        try {
            String page = b.post(W, "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "E", "ACTION", "SAVE_ELEMENT", "ACCOUNT_ID", acct,
                "TO", "x@example.com", "CC", "", "BCC", "", "SUBJECT", "FT trash me", "MESSAGE", "x", "SAVE_FOLDER", "Draft", "ID", "");
            // Saving a draft answers with the Inbox page, not the Draft folder.
            assertTrue(page, page.contains("<h1>Inbox</h1>"));
            String draft = b.get("PG=FOLDER_DETAIL&FOLDER_NAME=Draft&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc");
            String id = find(draft, "READ_EMAIL&amp;ID=(\\d+)\">FT trash me<");
            // PG goes in the URL here, and TRASH=Y sends the mail to the Trash folder instead of
            // naming a target folder.
            b.post(W + "?PG=MOVE_ELEMENT", "ELEMENT_ID", id, "TRASH", "Y", "THIS_FOLDER_ID", find(draft, "THIS_FOLDER_ID\" value=\"(\\d+)"));
            assertTrue(b.get("PG=FOLDER_DETAIL&FOLDER_NAME=Trash&SORT_FIELD=ELEMENT_DATE&SORT_DIRECTION=desc").contains("ID=" + id + "\">"));
        } finally {
            // Deletes the account whether or not the trash check passed.
            b.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + acct);
        }
    }
}
