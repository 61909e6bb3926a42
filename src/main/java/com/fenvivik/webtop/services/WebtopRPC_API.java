package com.fenvivik.webtop.services;

import com.voightlib.utility.PagingData;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.Folder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>This interface provides a common API for all synchronizer protocols.  Every protocol wishing
 * to provide some sort of synchronizing service over Webtop will have to implement this API.</p>
 */
public interface WebtopRPC_API {

    public boolean sharingPing();

    public boolean IMPing();

    // ===== methods that retrieve folders =====

    public ArrayList requestSharedFolders(int folderID) throws Exception;

    public String renderSharedNode(Folder currentFolder, int level, HashMap descendFolders,
                                   int ssID, StringBuffer tree) throws Exception;

    public Folder requestFolder(int folderID) throws Exception;

    // ===== methods that retrieve elements =====

    public ArrayList readSharedElementsByFolderID(int folderID, PagingData pagingData,
                                                  String sortField, String sortDir) throws Exception;

    public Element readSharedElement(int elementID, String elementType) throws Exception;

    public ArrayList readAllSharedContacts(int accountID,
                                           String sortField,
                                           String sortDir) throws Exception;

}
