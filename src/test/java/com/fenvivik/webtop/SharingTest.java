/*
 * Exercises the sharing RPC API from end to end. `connect` starts the harness webtop once and
 * points a SharedServer at its port. Each test then stores notes, contacts, web files or emails
 * locally with the share flag on or off, and reads them back through the Hessian proxy. The
 * `server` and `rpc` fields are set only in `connect`, so every test depends on it having run
 * first. `element` fills the fields each stored element needs, and `names` flattens returned lists
 * into a pipe-joined string so that assertions can use contains.
 */
package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.elements.TopElement;
import com.fenvivik.webtop.elements.WebfilesFile;
import com.fenvivik.webtop.people.SharedServer;
import com.fenvivik.webtop.services.WebtopRPC_API;
import com.fenvivik.webtop.utility.RPCUtils;
import com.voightlib.utility.PagingData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sharing over Hessian RPC against the harness webtop, which plays the remote webtop. */
public class SharingTest {

    /**
     * Describes the remote end for both the RPC proxy and streamSharedElementData; its hostname
     * and port are filled in by connect.
     */
    static SharedServer server = new SharedServer();
    static WebtopRPC_API rpc;

    @BeforeClass
    public static void connect() throws Exception {
        String base = WebtopServer.start();
        server.setHostname("http://127.0.0.1");
        server.setPort(base.substring(base.lastIndexOf(':') + 1));
        // Built only after the hostname and port are set, because the proxy is created from this
        // server object.
        rpc = RPCUtils.createRPCObject(server);
    }

    /**
     * Sets the common fields on the object passed in and returns that same object, so a call can
     * wrap a new expression inline; the account is always 1 and the date is the current time.
     */
    static <T extends TopElement> T element(T e, int folderID, String name, boolean share) {
        e.setShare(share);
        e.setHasRead(true);
        e.setFolderID(folderID);
        e.setAccountID(1);
        e.setName(name);
        e.setElementDate(new Date());
        return e;
    }

    static String names(ArrayList list) {
        StringBuilder b = new StringBuilder();
        // Anything that is not a Folder is cast to Element, so a list holding any other type
        // throws ClassCastException; each name is followed by '|', so a check like
        // contains("Notes|") needs the name to end there.
        for (Object o : list) b.append(o instanceof Folder ? ((Folder) o).getName() : ((Element) o).getName()).append('|');
        return b.toString();
    }

    @Test
    public void sharedNoteAndContactAreReadOverRPCAndUnsharedOnesAreNot() throws Exception {
        assertTrue(rpc.sharingPing());
        assertTrue(rpc.IMPing());
        Note shared = element(new Note(), 10, "rpc shared note", true);
        shared.insert("shared text");
        // Only the notes with share true get a share call, which leaves one readable and one
        // unreadable note in folder 10.
        shared.share();
        Note hidden = element(new Note(), 10, "rpc hidden note", false);
        hidden.insert("hidden text");
        Contact contact = element(new Contact(), 30, "rpc shared contact", true);
        contact.insert("<contact/>");
        contact.share();

        // With -1 the list holds an entry named admin; for account 1 it must list Notes and
        // Contacts but not Email.
        assertTrue(names(rpc.requestSharedFolders(-1)).contains("admin|"));
        String folders = names(rpc.requestSharedFolders(1));
        assertTrue(folders, folders.contains("Notes|") && folders.contains("Contacts|") && !folders.contains("Email|"));
        // Marks node 1 as expanded with the value "Y", and the rendered tree must then contain the
        // selectFolder link for its folder 10.
        HashMap expanded = new HashMap();
        expanded.put(Integer.valueOf(1), "Y");
        assertTrue(rpc.renderSharedNode(rpc.requestFolder(1), 0, expanded, 0, null).contains("selectFolder(10)"));
        assertNull(rpc.requestFolder(2));

        // Room for 50 rows, which is more than the notes this test adds.
        PagingData pg = new PagingData();
        pg.setDisplayNumRows(50);
        String notes = names(rpc.readSharedElementsByFolderID(10, pg, null, null));
        assertTrue(notes, notes.contains("rpc shared note|") && !notes.contains("rpc hidden note"));
        // The second argument is a one-letter type code: N for notes here, W for web files and E
        // for email in the later tests.
        assertEquals("shared text", rpc.readSharedElement(shared.getElementID(), "N").getElementData());
        assertNull(rpc.readSharedElement(hidden.getElementID(), "N"));
        assertTrue(names(rpc.readAllSharedContacts(1, null, null)).contains("rpc shared contact|"));
    }

    @Test
    public void aSharedFolderNameWithMarkupIsRenderedAsText() throws Exception {
        Folder f = new Folder();
        f.setFolderID(10);
        f.setName("R&D <draft>");
        // The expected link text has the angle brackets turned into entities and the ampersand
        // left as written.
        assertTrue(rpc.renderSharedNode(f, 1, new HashMap(), 0, null).contains(">R&D &lt;draft&gt;</a>"));
    }

    @Test
    public void aSharedWebFileIsFetchedOnceWithItsCode() throws Exception {
        byte[] bytes = "file bytes".getBytes();
        WebfilesFile file = element(new WebfilesFile(), 11, "rpc shared.bin", true);
        file.setElementSize(bytes.length);
        file.insert(new ByteArrayInputStream(bytes));
        file.share();
        WebfilesFile hidden = element(new WebfilesFile(), 11, "rpc hidden.bin", false);
        hidden.setElementSize(bytes.length);
        hidden.insert(new ByteArrayInputStream(bytes));

        // The cast to TopElement lets the returned object stream its data from server.
        TopElement remote = (TopElement) rpc.readSharedElement(file.getElementID(), "W");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        remote.streamSharedElementData(server, out);
        assertEquals("file bytes", out.toString());
        out.reset();
        // A second stream of the same remote element writes nothing, so the content can be fetched
        // only once.
        remote.streamSharedElementData(server, out);
        assertEquals("", out.toString());
        assertNull(rpc.readSharedElement(hidden.getElementID(), "W"));
    }

    @Test
    public void aSharedEmailIsFetchedWithItsCodeFromTheEmailTable() throws Exception {
        File raw = File.createTempFile("rpc", ".eml");
        // The message is written with CRLF line endings, which the equality check below expects
        // back byte for byte.
        Files.write(raw.toPath(), "Subject: rpc shared mail\r\n\r\nmail bytes\r\n".getBytes());
        Email shared = element(new Email(), 3, "rpc shared mail", true), hidden = element(new Email(), 3, "rpc hidden mail", false);
        // The hidden email takes the same eml type as the shared one before both are inserted.
        shared.setElementType(ElementType.getElementType("eml"));
        hidden.setElementType(shared.getElementType());
        shared.insert(raw);
        hidden.insert(raw);
        try {
            TopElement remote = (TopElement) rpc.readSharedElement(shared.getElementID(), "E");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            remote.streamSharedElementData(server, out);
            assertEquals("Subject: rpc shared mail\r\n\r\nmail bytes\r\n", out.toString());
            assertNull(rpc.readSharedElement(hidden.getElementID(), "E"));
        } finally {
            shared.delete();
            hidden.delete();
        }
    }
}
