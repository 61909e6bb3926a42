/*
 * Webfiles service: stores uploaded files in the account's folders. It creates a Webfiles folder
 * on install and adds a folder-explorer template. It claims no file extension and offers no view,
 * add or edit page. Saving turns an uploaded local file into a WebfilesFile element whose type
 * comes from the file's extension. It then deletes the local copy and shows the folder listing.
 */
package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.WebfilesFile;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.requesthandlers.FolderDetail;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import org.apache.velocity.VelocityContext;

public class WebfilesService extends TopService implements WebtopService {

    public static final String WEBFILES = "Webfiles";

    private String name = WEBFILES;
    /**
     * Single-letter code that is also used as the folder type of the Webfiles folder created on
     * install.
     */
    private String codeDesignation = "W";
    private String folderDetailTemplate = "/webdrive/folderView.vm";
    private String serviceHomeTemplate = "/webdrive/home.vm";

    public String getName() {
        return name;
    }

    public String getDefaultFolder() {
        return WEBFILES;
    }

    public String getCodeDesignation() {
        return codeDesignation;
    }

    public Element getServiceElement() {
        return new WebfilesFile();
    }

    public String getFolderDetailTemplate() {
        return folderDetailTemplate;
    }

    public String getServiceHomeTemplate() {
        return serviceHomeTemplate;
    }

    /**
     * The only service in these files that overrides the explorer template, which defaults to
     * null.
     */
    public String getFolderExplorerTemplate() {
        return "/webdrive/folderExplorer.vm";
    }

    public void installService(Account account) {
        // SQL errors are logged and swallowed, so a failed install does not reach the caller.
        try {
            Folder topFolder = Folder.readAccountFolder(account);
            topFolder = createFolder(WEBFILES, topFolder, codeDesignation, -1);
        } catch (SQLException e) {
            ServiceManager.errorLog.log("SQLException in installService: " + e.toString());
            System.out.println("SQLException in installService: " + e.toString());
        }
    }

    public boolean canHandleThis(String extension) {
        // this service doesn't handle any extension
        return false;
    }

    /**
     * No view page; null is returned for every element ID.
     */
    public String serviceElementHandler(int id, VelocityContext context) throws Exception {
        return null;
    }

    public String getAddElementPage(UserContext userContext, Account account) throws Exception {
        return null;
    }

    public String getEditElementPage(Element element, VelocityContext context) throws Exception {
        return null;
    }

    /**
     * THIS_FOLDER_ID and LOCAL_FILE are request attributes that an upload handler must set first;
     * THIS_FOLDER_ID must parse as an integer.
     */
    public String saveElement(UserContext userContext, Account account) throws Exception {
        WebfilesFile file = new WebfilesFile();
        Folder thisFolder = Folder.read(Integer.parseInt((String) userContext.request.getAttribute("THIS_FOLDER_ID")));
        File uploadFile = (File) userContext.request.getAttribute("LOCAL_FILE");
        // With no uploaded file nothing is stored, and the folder listing is still shown.
        if (uploadFile != null) {
            String filename = uploadFile.getName();
            int indx = 0;
            String extension = null;
            // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a name with
            // no dot gets the unknown type.
            if ((indx = filename.lastIndexOf(".")) != -1) {
                extension = filename.substring(indx + 1);
            }
            file.setFolderID(thisFolder.getFolderID());
            file.setAccountID(account.getAccountID());
            // Everything up to and including the first dash is removed from the stored name, so
            // "17-report.pdf" becomes "report.pdf"; with no dash, indexOf gives -1, and the whole
            // name is kept.
            file.setName(filename.substring(filename.indexOf("-") + 1));
            if (extension != null) {
                file.setElementType(ElementType.getElementType(extension));
            } else {
                file.setElementType(ElementType.read(ElementType.UNKNOWN_TYPE));
            }
            file.setElementSize(uploadFile.length());
            file.setElementDate(new Date());
            file.setSender(account.getUsername());
            file.setHasRead(true);
            file.setHasAttachments(false);
            file.insert(uploadFile);
            // The local file is deleted only after insert returns; if insert throws, the file
            // stays on disk.
            uploadFile.delete();
        }
        return FolderDetail.showFolder(userContext, this);
    }

    public String getInterpretedTemplate() {
        return null;
    }

    public void populateContext(Element e, VelocityContext context) {
    }

}
