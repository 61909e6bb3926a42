/*
 * Plugs plain-text notes into the webtop service framework. On install it creates a non-editable
 * Notes folder under the account's top folder. It claims the txt extension and loads, edits and
 * saves Note elements. Viewing runs serviceElementHandler, then Note.read, then populateContext,
 * which fills the Velocity context with the note, formatting helpers and its text split into
 * escaped lines. Saving reads request attributes, fills each Note field, inserts or updates by
 * element ID, and then hands off to FolderDetail.showFolder so the folder listing is rendered
 * next.
 */
package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.requesthandlers.FolderDetail;

import java.sql.SQLException;
import java.util.Date;

import org.apache.velocity.VelocityContext;

public class NotesService extends TopService implements WebtopService {

    public static final String NOTES = "Notes";

    private String name = NOTES;
    /**
     * Single-letter code that installService also passes as the folder type of the Notes folder it
     * creates.
     */
    private String codeDesignation = "N";
    private String folderDetailTemplate = "/notes/folderView.vm";
    private String serviceHomeTemplate = "/notes/home.vm";
    /**
     * The only extension canHandleThis accepts, compared ignoring case; it is also the key for the
     * element type when a note is saved.
     */
    private String extensionToHandle = "txt";

    public String getName() {
        return name;
    }

    public String getDefaultFolder() {
        return NOTES;
    }

    public String getCodeDesignation() {
        return codeDesignation;
    }

    public Element getServiceElement() {
        return new Note();
    }

    public String getFolderDetailTemplate() {
        return folderDetailTemplate;
    }

    public String getServiceHomeTemplate() {
        return serviceHomeTemplate;
    }

    public void installService(Account account) {
        // A failure is written to the service error log and to stdout and is not rethrown, so the
        // caller cannot tell that the Notes folder was not created.
        try {
            Folder topFolder = Folder.readAccountFolder(account);
            topFolder = createFolder(NOTES, topFolder, codeDesignation, -1);
        } catch (SQLException e) {
            ServiceManager.errorLog.log("SQLException in installService: " + e.toString());
            System.out.println("SQLException in installService: " + e.toString());
        }
    }

    /**
     * A null extension returns false rather than throwing.
     */
    public boolean canHandleThis(String extension) {
        if (extension != null && extension.equalsIgnoreCase(extensionToHandle)) {
            return true;
        }
        return false;
    }

    /**
     * The view template is returned even when reading the note fails; the error is only logged, so
     * the template renders with whatever the context already held.
     */
    public String serviceElementHandler(int id, VelocityContext context) throws Exception {
        String tmplate = "/notes/viewNote.vm";
        try {
            Note note = new Note();
            note.setElementID(id);
            note.read();
            populateContext(note, context);
        } catch (Exception e) {
            String err = "Exception in NotesService.serviceElementHandler: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        return tmplate;
    }

    public String getAddElementPage(UserContext userContext, Account account) throws Exception {
        return "/notes/addNote.vm";
    }

    /**
     * The element is put into the context without being read again, so the caller must pass a note
     * that is already loaded; folderID is turned into a String for the template.
     */
    public String getEditElementPage(Element note, VelocityContext context) throws Exception {
        String tmplate = "/notes/addNote.vm";
        try {
            context.put("note", note);
            context.put("folderID", note.getFolderID() + "");
        } catch (Exception e) {
            String err = "Exception in NotesService.getEditElementPage: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        return tmplate;
    }

    /**
     * Values come from request attributes, not parameters, so an earlier handler must have set
     * SAVE_FOLDER and NOTE; SAVE_FOLDER must parse as an integer and NOTE must be non-null because
     * its length is taken.
     */
    public String saveElement(UserContext userContext, Account account) throws Exception {
        Note note = new Note();
        Folder thisFolder = Folder.read(Integer.parseInt((String) userContext.request.getAttribute("SAVE_FOLDER")));
        String noteStr = (String) userContext.request.getAttribute("NOTE");
        // if this is a new note, we have no ID, so check to verify before grabbing parameter
        String ID = (String) userContext.request.getAttribute("ID");
        if (ID != null && ID.length() > 0) {
            note.setElementID(Integer.parseInt(ID));
        }
        note.setFolderID(thisFolder.getFolderID());
        note.setAccountID(account.getAccountID());
        note.setName((String) userContext.request.getAttribute("NAME"));
        note.setElementType(ElementType.getElementType(extensionToHandle));
        // Size is the character count of the text, so "hi\nyo" gives 5.
        note.setElementSize(noteStr.length());
        note.setElementDate(new Date());
        note.setSender(account.getUsername());
        note.setHasRead(true);
        note.setHasAttachments(false);
        note.setErrorMsg(null);
        // An element ID of -1 takes the insert path; any other ID overwrites the stored note with
        // the new text.
        if (note.getElementID() == -1) {
            note.insert(noteStr);
        } else {
            note.update(noteStr);
        }
        // After saving, the user sees the folder listing, not the saved note.
        return FolderDetail.showFolder(userContext, this);
    }

    public String getInterpretedTemplate() {
        return "/notes/interpTemplate.vm";
    }

    /**
     * The cast is unchecked, so e must be a Note, and its data must be non-null because splitLines
     * tokenizes it.
     */
    public void populateContext(Element e, VelocityContext context) {
        Note n = (Note) e;
        context.put("note", n);
        context.put("dateFormatter", new DateFormatter());
        context.put("strLib", new StrLib());
        context.put("lines", splitLines(n.getElementData()));
    }

}
