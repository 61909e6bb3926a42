/*
 * Checks two storage rules against the running server: named sequences hand out rising numbers,
 * and stored email can be counted, paged by date, read back as MIME and deleted by folder. The
 * test that needs the server starts it once for the class, then reads the database directly
 * through a pooled connection.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.utility.Sequence;
import com.voightlib.service.ServiceManager;
import com.voightlib.utility.PagingData;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: sequence numbering, and stored email with its paging. */
public class ElementsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Both tests use the server's database and element tables, so it must be up before any
        // test runs.
        WebtopServer.start();
    }

    @Test
    public void sequencesCountOnAndANewNameStartsAtOne() throws Exception {
        Connection con = ServiceManager.DBConnManager.getConnection();
        try {
            // A name never used before starts at 1, and each later call adds one. This holds only
            // on a database where TEST_SEQ has not been drawn from yet.
            assertEquals(1, Sequence.getSequence(con, "TEST_SEQ"));
            assertEquals(2, Sequence.getSequence(con, "TEST_SEQ"));
            assertTrue(Sequence.getSequence(con, "FOLDER_ID") > 41); // past the seeded folders
        } finally {
            // The pooled connection goes back in finally, so it is returned even when an assert
            // fails.
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    @Test
    public void anEmailIsStoredPagedReadAndDeleted() throws Exception {
        int folder = 7; // admin's Spam folder, which no other test fills
        // The count before the inserts is the baseline, so other mail in the database does not
        // matter.
        int before = Email.getNumEmail();
        for (int i = 1; i <= 3; i++) {
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
            msg.setFrom(new InternetAddress("bob@localhost"));
            msg.setSubject("message " + i);
            msg.setText("body " + i);
            File file = File.createTempFile("mail", ".eml");
            try (FileOutputStream out = new FileOutputStream(file)) {
                msg.writeTo(out);
            }
            Email email = new Email();
            email.setFolderID(folder);
            email.setAccountID(1);
            email.setName(msg.getSubject());
            email.setSender("bob@localhost");
            // Dates of 1,000,000, 2,000,000 and 3,000,000 ms give the three mails a strict order,
            // so ascending ELEMENT_DATE puts "message 3" last.
            email.setElementDate(new Date(1000000L * i));
            email.setElementSize(file.length());
            email.insert(file);
            file.delete();
        }
        assertEquals(before + 3, Email.getNumEmail());

        PagingData pg = new PagingData();
        // With 3 mails and 2 rows a page there are 2 pages, and page 2 holds just the third mail.
        // This assumes the folder was empty beforehand.
        pg.setDisplayNumRows(2);
        pg.setCurrentPage(2);
        ArrayList page = new Email().readByFolderID(folder, pg, "ELEMENT_DATE", "asc", false);
        assertEquals(1, page.size());
        assertEquals(2, pg.getTotalPages());
        Email last = (Email) page.get(0);
        assertEquals("message 3", last.getName());
        // The body is read back from the stored file by element ID, not from the fields set above.
        assertEquals("body 3", Email.createMimeMessage(last.getElementID()).getContent().toString().trim());

        Email.deleteByFolderID(folder);
        assertEquals(before, Email.getNumEmail());
    }
}
