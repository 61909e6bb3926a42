/*
 * Handles requests to add, edit or save an element and to manage its upload attachments along the
 * way. convertParameters first copies request parameters and String attributes into the request
 * and the template context. A WebtopService is then looked up by element type, and the ACTION
 * value chooses one branch. Attachments live as files in the tempFileLocation directory named
 * "<name>-wtTemp123^<accountID>"; the private helpers rename, list and delete files by parsing
 * that suffix. A draft HTML body is kept in the DRAFT_MSG session attribute between attachment
 * round trips and cleared when an add page opens or a save passes the quota check.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.ByteConverter;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class AddEditElement extends TopRequestHandler implements
        ContextRequestHandler {

    /**
     * Bytes in one megabyte; SAVE_ELEMENT divides the used quota by this, so getQuotaSize is
     * compared as a count of megabytes.
     */
    private static final long ONE_MEGABYTE = (1024 * 1024);

    /**
     * Returns the template chosen by the service for the ACTION branch, or null when ACTION
     * matches no branch; any exception, including a null ACTION, is rethrown as a RequestException
     * carrying the exception text.
     */
    public String execute(UserContext userContext) throws RequestException {

        String tmplate = null;

        // Must run before the reads below: it copies every request parameter into a request
        // attribute, so ELEMENT_TYPE and ACTION can be read with getAttribute whether they came as
        // parameters or were set as attributes earlier.
        convertParameters(userContext);

        Account account = (Account) userContext.session.getAttribute("ACCOUNT");

        // get code from passed in parameter
        String elementType = (String) userContext.request.getAttribute("ELEMENT_TYPE");
        // get action from passed in parameter
        String action = (String) userContext.request.getAttribute("ACTION");

        userContext.context.put("elementType", elementType);
        userContext.context.put("timezone", userContext.session
                .getAttribute("timezone"));

        try {

            // If no service is registered for the element type, the lookup yields null, the next
            // call throws, and the error leaves as a RequestException.
            WebtopService service = (WebtopService) WebtopServiceManager.services
                    .get(elementType);

            userContext.session.setAttribute("LAST_SERVICE_CODE", service
                    .getCodeDesignation());

            // Opening a fresh add page deletes this account's leftover temp attachments and drops
            // the saved draft, so a new element starts empty.
            if (action.equals("ADD_ELEMENT_PAGE")) {

                removeOldFiles(account);

                userContext.session.removeAttribute("DRAFT_MSG");

                tmplate = service.getAddElementPage(userContext, account);
            } else if (action.equals("ADD_ATTACHMENT")) {

                // The form sends either HTML_MESSAGE or plain MESSAGE; an HTML body is kept in the
                // session across the upload round trip, while plain text is only echoed back
                // through the context.
                String msg = (String) userContext.request
                        .getAttribute("HTML_MESSAGE");
                if (msg == null) {
                    userContext.context.put("MESSAGE", userContext.request
                            .getAttribute("MESSAGE"));
                } else {
                    userContext.session.setAttribute("DRAFT_MSG", msg);
                }

                // The file is moved into the temp directory before the list is compiled, so the
                // new attachment appears in fileList.
                processAttachment(userContext, account);
                userContext.context.put("fileList", compileAttachmentList(account));
                tmplate = service.getAddElementPage(userContext, account);

            } else if (action.equals("REMOVE_ATTACHMENT")) {

                String msg = (String) userContext.request
                        .getAttribute("HTML_MESSAGE");
                if (msg == null) {
                    userContext.context.put("MESSAGE", userContext.request
                            .getAttribute("MESSAGE"));
                } else {
                    userContext.session.setAttribute("DRAFT_MSG", msg);
                }

                // The file is deleted before the list is compiled, so the removed attachment no
                // longer appears in fileList.
                removeAttachment(userContext, account);
                userContext.context.put("fileList", compileAttachmentList(account));
                tmplate = service.getAddElementPage(userContext, account);

            } else if (action.equals("SAVE_ELEMENT")) {

                long quota = account.getUsedQuota();
                // A quota size of zero skips the check. Integer division floors: 5,500,000 used
                // bytes / 1,048,576 = 5, which is not greater than a 5 MB quota, so the save goes
                // ahead.
                if (account.getQuotaSize() != 0 &&
                        (quota / ONE_MEGABYTE) > account.getQuotaSize()) {

                    tmplate = diskQuotaError((account.getQuotaSize() + " MB"),
                            (ByteConverter.numToBytes(account.getUsedQuota()) + ""),
                            userContext.context);

                } else {

                    userContext.session.removeAttribute("DRAFT_MSG");

                    tmplate = service.saveElement(userContext, account);

                }
            } else if (action.equals("EDIT_ELEMENT")) {
                Element element = service.getServiceElement();

                // ID must be a numeric string; otherwise parseInt throws and the request fails
                // with a RequestException.
                element.setElementID(Integer.parseInt((String) userContext
                        .request.getAttribute("ID")));
                element.setAccountID(account.getAccountID());

                // TIME is optional and, when present, holds milliseconds since the epoch.
                String time = userContext.request.getParameter("TIME");

                if (time != null) {
                    element.setElementDate(new Date(Long.parseLong(time)));
                }

                if (service.getCodeDesignation().equals("E")) {
                    String emailType = (String) userContext.session
                            .getAttribute("S_NEW_EMAIL_TYPE");
                    // A missing session email type counts as HTML, so HTML_EMAILS is set unless
                    // the type is something else.
                    if ((emailType == null) || (emailType.equals("HTML"))) {
                        userContext.context.put("HTML_EMAILS", "Y");
                    }
                }
                element.read();

                tmplate = service.getEditElementPage(element,
                        userContext.context);
            }

            return tmplate;

        } catch (Exception e) {
            throw new RequestException(e.toString());
        }
    }

    private void processAttachment(UserContext userContext, Account acct) throws Exception {

        // The upload arrives as a File in the LOCAL_FILE request attribute; without one, nothing
        // is moved.
        File tmpFile = (File) userContext.request.getAttribute("LOCAL_FILE");

        if (tmpFile == null)
            return;

        String tmpFilename = tmpFile.getName();

        int indx = tmpFilename.indexOf("-");

        // The part after the first hyphen is kept: "9876-report.pdf" for account 42 becomes
        // "report.pdf-wtTemp123^42". With no hyphen, indexOf gives -1 and the whole name is kept.
        String newFilename = tmpFilename.substring(indx + 1) + "-" +
                "wtTemp123" + "^" + acct.getAccountID();

        // The property is joined directly to the name, so it must end with a path separator.
        File attachment = new File(
                ServiceManager.props.getProperty("tempFileLocation") +
                        newFilename);

        tmpFile.renameTo(attachment);
    }

    /**
     * Deletes the first temp file whose "^" suffix equals this account's ID and whose text before
     * the last hyphen equals ATTACHED_FILE. For example, "report.pdf-wtTemp123^42" gives account
     * 42 and name "report.pdf".
     */
    private void removeAttachment(UserContext userContext, Account acct) throws Exception {

        String removeFile = userContext.request.getParameter("ATTACHED_FILE");

        File tempFileDir = new File(
                ServiceManager.props.getProperty("tempFileLocation"));

        File[] tempFiles = tempFileDir.listFiles();

        for (int i = 0; i < tempFiles.length; i++) {
            // eliminate files that don't have the account id extension
            int indx = tempFiles[i].getName().lastIndexOf("^");
            if (indx != -1) {
                try {

                    // Names whose suffix is not a number throw here and are skipped by the empty
                    // catch.
                    int acctID = Integer.parseInt(tempFiles[i].getName().substring(indx + 1));
                    indx = tempFiles[i].getName().lastIndexOf("-");
                    String tmpFilename = tempFiles[i].getName().substring(0, indx);
                    if (acctID == acct.getAccountID() &&
                            tmpFilename.equals(removeFile)) {
                        tempFiles[i].delete();
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Returns the original names of this account's temp files in directory listing order. For
     * example, "report.pdf-wtTemp123^42" is cut at "^" to "report.pdf-wtTemp123", then at
     * "-wtTemp123" to "report.pdf".
     */
    private ArrayList compileAttachmentList(Account acct) throws Exception {

        String tmp = null;

        ArrayList fileList = new ArrayList();

        File tempFileDir = new File(
                ServiceManager.props.getProperty("tempFileLocation"));

        String[] tempFiles = tempFileDir.list();

        for (int i = 0; i < tempFiles.length; i++) {
            // eliminate files that don't have the account id extension
            int indx = tempFiles[i].lastIndexOf("^");
            if (indx != -1) {
                try {

                    int acctID = Integer.parseInt(tempFiles[i].substring(indx + 1));
                    if (acctID == acct.getAccountID()) {

                        tmp = tempFiles[i].substring(0, indx);
                        indx = tmp.indexOf("-wtTemp123");
                        fileList.add(tmp.substring(0, indx));
                    }
                } catch (Exception e) {
                }
            }
        }

        return fileList;

    }

    /**
     * Deletes every temp file whose "^" suffix matches this account's ID; a null listing is
     * skipped and unparsable suffixes are ignored.
     */
    private void removeOldFiles(Account acct) throws Exception {

        File tempFileDir = new File(
                ServiceManager.props.getProperty("tempFileLocation"));

        File[] tempFiles = tempFileDir.listFiles();
        String filename = null;

        if (tempFiles != null) {
            for (int i = 0; i < tempFiles.length; i++) {
                // eliminate files that don't have the account id extension
                filename = tempFiles[i].getName();
                int indx = filename.lastIndexOf("^");
                if (indx != -1) {
                    try {

                        int acctID = Integer.parseInt(filename.substring(indx + 1));
                        if (acctID == acct.getAccountID()) {

                            tempFiles[i].delete();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Two passes: String-valued attributes go into the context, then each parameter (its first
     * value) becomes both an attribute and a context entry, so a parameter overwrites a same-named
     * attribute.
     */
    private void convertParameters(UserContext userContext) {
        String nm = null;
        String val = null;
        Object oname = null;

        Enumeration attributeNames = userContext.request.getAttributeNames();

        while (attributeNames.hasMoreElements()) {
            oname = attributeNames.nextElement();

            if (oname instanceof String) {
                nm = (String) oname;
                // LOCAL_FILE holds the uploaded File and is left out of the context.
                if (nm.equals("LOCAL_FILE"))
                    continue;

                oname = userContext.request.getAttribute(nm);
                if (oname instanceof String) {
                    userContext.context.put(nm, oname);
                }
            }
        }

        attributeNames = userContext.request.getParameterNames();

        while (attributeNames.hasMoreElements()) {
            nm = (String) attributeNames.nextElement();
            userContext.request.setAttribute(nm, userContext.request.getParameter(nm));
            userContext.context.put(nm, userContext.request.getParameter(nm));
        }
    }
}
