/*
 * Base class for the webtop services. It returns null, false or nothing from every hook, so a
 * subclass overrides only what it supports. It also supplies shared helpers: one creates a
 * service's folder, and two turn element text into a list of quote-escaped lines for the
 * templates. By default, elements sort by ELEMENT_DATE in descending order.
 */
package com.fenvivik.webtop.services;

import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.velocity.VelocityContext;

/**
 * <p>A service wraps elements which have common properties and methods, and provide
 * a common way of accessing them </p>
 *
 */
public abstract class TopService {

    /**
     * The new folder takes its account from the parent and is not editable, so every folder a
     * service creates here is fixed for the user; insert writes it right away.
     */
    protected Folder createFolder(String folderName, Folder parent, String folderType,
                                  int sequence) throws SQLException {
        Folder newFolder = new Folder();
        newFolder.setParentID(parent.getFolderID());
        newFolder.setAccountID(parent.getAccountID());
        newFolder.setName(folderName);
        newFolder.setEditable(false);
        newFolder.setFolderType(folderType);
        newFolder.setSequence(sequence);
        newFolder.insert();
        return newFolder;
    }

    /**
     * Splits the given string into "lines" and returns them as a list,
     * with double quotes escaped.
     */
    public static ArrayList splitLines(String str) {
        ArrayList lines = new ArrayList();
        // Both \n and \r are delimiters, and runs of them count as one break, so blank lines are
        // dropped: "a\r\n\r\nb" yields ["a", "b"]. str must not be null.
        StringTokenizer tokenizer = new StringTokenizer(str, "\n\r");
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();
            lines.add(TopService.escape(line));
        }
        return lines;
    }

    /**
     * A backslash goes before each double quote, so a"b becomes a\"b; a string with no quote is
     * returned as the same object without copying.
     */
    public static String escape(String s) {
        String retvalue;
        retvalue = s;

        if (s.indexOf("\"") != -1) {
            StringBuffer hold = new StringBuffer();
            char c;
            for (int i = 0; i < s.length(); i++) {
                if ((c = s.charAt(i)) == '\"') {
                    hold.append("\\\"");
                } else {
                    hold.append(c);
                }
            }
            retvalue = hold.toString();
        }
        return retvalue;
    }

    /**
     * Returns the template for the folder explorer
     */
    public String getFolderExplorerTemplate() {
        return null;
    }

    /**
     * Newest items come first by default, as long as a subclass leaves the sort field as
     * ELEMENT_DATE.
     */
    public String getDefaultSortDirection() {
        return "desc";
    }

    public String getDefaultSortField() {
        return "ELEMENT_DATE";
    }

    /**
     * The null and false defaults below are what a service gets for any hook it does not override.
     */
    public String getName() {
        return null;
    }

    public String getDefaultFolder() {
        return null;
    }

    public String getCodeDesignation() {
        return null;
    }

    public Element getServiceElement() {
        return null;
    }

    public void installService(Account account) {
        return;
    }

    public String getFolderDetailTemplate() {
        return null;
    }

    public String getServiceHomeTemplate() {
        return null;
    }

    public boolean canHandleThis(String extension) {
        return false;
    }

    public String serviceElementHandler(int id, VelocityContext context) throws Exception {
        return null;
    }

    public String getAddElementPage(UserContext userContext, Account account) throws Exception {
        return null;
    }

    public String getEditElementPage(Element element, VelocityContext context) throws Exception {
        return null;
    }

    public String saveElement(UserContext userContext, Account account) throws Exception {
        return null;
    }

    public String getInterpretedTemplate() {
        return null;
    }

    public void populateContext(Element e, VelocityContext context) {
    }

}
