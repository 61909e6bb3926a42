package com.fenvivik.webtop.servlets;

import com.caucho.hessian.server.HessianServlet;
import com.voightlib.service.ServiceManager;
import com.voightlib.utility.PagingData;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.requesthandlers.ViewFolders;
import com.fenvivik.webtop.services.WebtopRPC_API;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class WebtopRPC extends HessianServlet implements WebtopRPC_API {

    private boolean acceptSharingRequests = false;
    private boolean acceptIMRequests = false;

    // hold a map of sharing codes
    private static HashMap sharingCodes = new HashMap();
    private static Random random = new SecureRandom();


    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);

        if ("1".equals(ServiceManager.props.getProperty("acceptRemoteSharingRequests"))) {
            acceptSharingRequests = true;
        }

        if ("1".equals(ServiceManager.props.getProperty("acceptRemoteIMRequests"))) {
            acceptIMRequests = true;
        }

    }

    /**
     * indicate that we will accept a request for sharing
     */
    public boolean sharingPing() {
        return acceptSharingRequests;
    }

    /**
     * indicate that we will accept instant messaging requests
     */
    public boolean IMPing() {
        return acceptIMRequests;
    }


    /**
     * obtain a listing of folders being shared from this user
     */
    public ArrayList requestSharedFolders(int folderID) throws Exception {

        if (!acceptSharingRequests) {
            return null;
        }

        return Folder.readSharedFolders(folderID);

    }

    /**
     * render shared folders to a string for displaying
     */
    public String renderSharedNode(Folder f, int level, HashMap descendFolders, int ssID, StringBuffer tree) throws Exception {

        if (!acceptSharingRequests) {
            return null;
        }

        if (tree == null) {
            tree = new StringBuffer();
        }

        // output folder
        tree.append(ViewFolders.doIndent(level + 1));

        // indicate if this folder is expanded or not
        if (descendFolders.get(new Integer(f.getFolderID())) != null) {
            // folder is expanded
            tree.append("<a href=\"javascript:folderAction(").append(f.getFolderID()).append(", 'COLLAPSE')\"><img src=\"/images/minus2.gif\" border=0></a>").append("&nbsp;");
            if (level == 0) {
                tree.append(ViewFolders.escapeName(f.getName())).append("<br>\n");
            } else {
                tree.append("<a href=\"javascript:selectFolder(").append(f.getFolderID()).append(")\">").append(ViewFolders.escapeName(f.getName())).append("</a><br>\n");
            }

            // recurse in to this sub-folder
            ArrayList children = Folder.readSharedFolders(f.getFolderID());
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    Folder child = (Folder) children.get(i);
                    renderSharedNode(child, level + 1, descendFolders, ssID, tree);
                }
            }

        } else {
            // sub-folders not expanded
            tree.append("<a href=\"javascript:folderAction(").append(f.getFolderID()).append(", 'EXPAND')\"><img src=\"/images/plus2.gif\" border=0></a>").append("&nbsp;");
            if (level == 0) {
                tree.append(ViewFolders.escapeName(f.getName())).append("<br>\n");
            } else {
                tree.append("<a href=\"javascript:selectFolder(").append(f.getFolderID()).append(")\">").append(ViewFolders.escapeName(f.getName())).append("</a><br>\n");
            }
        }

        return tree.toString();

    }


    /**
     * obtain one shared folder
     */
    public Folder requestFolder(int folderID) throws Exception {

        if (!acceptSharingRequests) {
            return null;
        }

        return Folder.readSharedFolder(folderID);

    }


    /**
     * obtain a listing of Elements for a shared folder
     */
    public ArrayList readSharedElementsByFolderID(int folderID, PagingData pg, String sortBy, String sortDir) throws Exception {

        if (!acceptSharingRequests) {
            return null;
        }

        ArrayList elements = null;

        // read folder
        Folder f = Folder.readSharedFolder(folderID);
        if (f != null) {
            WebtopService ws = (WebtopService) WebtopServiceManager.services.get(f.getFolderType());
            Element element = ws.getServiceElement();
            elements = element.readByFolderID(folderID, pg, sortBy, sortDir, true);
        }

        return elements;

    }

    /**
     * obtain a specific shared Element
     */
    public Element readSharedElement(int elementID, String elementCode) throws Exception {

        if (!acceptSharingRequests) {
            return null;
        }

        WebtopService ws = (WebtopService) WebtopServiceManager.services.get(elementCode);
        Element element = ws.getServiceElement();

        element.setElementID(elementID);

        if (elementCode.equals("E") || elementCode.equals("W")) {
            element.readShared(false);
            element.setSharingCode(registerNewCode(elementCode + elementID));
        } else {
            element.readShared(true);
        }
        if (element.getElementType() == null) return null;

        return element;
    }

    /**
     * register a new code to allow access to a certain file
     * @param element the element code followed by the elementID
     * @return String key used to track the code
     */
    private String registerNewCode(String element) {
        // create a random code
        String code = System.currentTimeMillis() + "" + random.nextLong();
        // put it in the HashMap
        sharingCodes.put(code, element);
        return code;
    }

    /**
     * returns the element code followed by the elementID for a key
     */
    public static String returnTheCodeValue(String code) {

        String ID = (String) sharingCodes.get(code);

        // delete the code
        if (ID != null) {
            sharingCodes.remove(code);
        }

        return ID;

    }

    /**
     * read all shared contacts for a specified AccountID
     */
    public ArrayList readAllSharedContacts(int accountID, String sortBy, String sortDir) throws Exception {

        if (!acceptSharingRequests) {
            return null;
        }

        return Contact.readAllShared(accountID, sortBy, sortDir);
    }


}
