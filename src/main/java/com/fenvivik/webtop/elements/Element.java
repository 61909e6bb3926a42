/*
 * Declares the contract for a stored document or email item: its identity, folder and account
 * links, sharing settings, metadata such as type, size, date and data text, and the calls that
 * read, list, insert, update and delete it. The folder and account lookups and the read, list and
 * delete calls declare SQLException, while insert, update, share, summaryUpdate and the explorer
 * listing declare the broader Exception.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.utility.PagingData;
import com.fenvivik.webtop.people.Account;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Element.java
 *
 * a document or email
 *
 */
public interface Element {

    public int getElementID();
    public void setElementID(int elementID) ;
    public String getName() ;
    public void setFolderID(int folderID) ;
    public int getFolderID();
    public Folder getFolder() throws SQLException;
    public Account getAccount() throws SQLException;
    public void setAccountID(int accountID) ;
    public int getAccountID() ;
    public void share() throws Exception;
    public void setShare(boolean shareStatus);
    public void setSharePassword(String s) ;
    public void setReadOnly(boolean readStatus) ;
    public boolean getShare() ;
    public String getSharePassword() ;
    public boolean getReadOnly() ;
    
    public boolean getHasRead() ;
    public void setSharingCode(String s);
    public String getSharingCode();

    public ElementType getElementType();
    public long getElementSize();

    public void setElementDate(Date elementDate) ;
    public Date getElementDate();

    public void setElementData(String elementData) ;
    public String getElementData();

    public String getReceiver();

    public boolean getRepliedTo();
    public boolean getForwarded();

    public void read() throws SQLException;
    /**
     * Reads the element data as well when withData is true.
     */
    public void readShared(boolean withData) throws SQLException ;
    /**
     * Results come back as an untyped ArrayList, so callers must cast each entry to the element
     * class they expect.
     */
    public ArrayList readByFolderID(int folderID, PagingData pd, String sortOn,
            String order, boolean onlyShared) throws SQLException;

    /**
     * Insert and both update forms take a File alongside the element's own fields.
     */
    public void insert(File file) throws Exception;
    public void update(File file) throws Exception;
    /**
     * The overloads that take a Connection let a caller run the update or summary update on a
     * connection it already holds.
     */
    public void update(Connection conn, File file) throws Exception;

    public void summaryUpdate() throws Exception;
    public void summaryUpdate(Connection conn) throws Exception ;

    public void delete() throws SQLException;

    public ArrayList readByFolderIDExplorer(int folderID) throws Exception;
    
    public boolean inContactList() throws SQLException;
}
