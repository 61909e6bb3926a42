/*
 * Maps rows of the EMAIL_ACCOUNT table to EmailAccount objects and back, using JDBC prepared
 * statements on connections taken from ServiceManager.DBConnManager and handed back in a finally
 * block in every method. The static read methods share one 24-column select list and fill objects
 * column by column, while insert and update write the instance's fields as statement parameters.
 * Two cache regions link the methods: read(int) keeps single accounts under "emailAccount" keyed
 * by id, and readAll() keeps the full list under "emailAccounts"/"all". Every writing method
 * evicts the entries it may have made stale. Each method rethrows any SQLException as a new one
 * whose message names the method.
 */
package com.fenvivik.webtop.people;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.utility.Password;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.ListAddress;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * One instance holds one EMAIL_ACCOUNT row. Flags that the statements read and write as strings
 * are kept here as booleans and converted through StrLib on each read and write.
 */
public class EmailAccount {

    /**
     * Single-letter type codes. accountType is read from and written to ACCOUNT_TYPE as a plain
     * string, and nothing in this class checks it against these values.
     */
    public static final String POP3 = "P";
    public static final String IMAP = "I";

    /////////////////////////////
    // DB Table EMAIL_ACCOUNT
    //
    private int emailAccountID = -1;
    /**
     * Id of the owning account. readPrimaryAccount, readAll(int), readAllEmail, getNumAccounts and
     * updatePrimaryAccount select or update by this column, so several email accounts can share
     * one value.
     */
    private int accountID;
    private String name;
    private String emailAddress;
    private String username;
    private String password;
    private String firstname;
    private String lastname;
    private String accountType;
    private String pop3Server;
    /**
     * Ports are kept as strings, matching the setString/getString calls for POP3_PORT and
     * SMTP_PORT; no numeric check is made anywhere in this class.
     */
    private String pop3Port;
    private String smtpServer;
    private String smtpPort;
    /**
     * Only insert writes this flag from the object. update leaves PRIMARY_ACCOUNT out of its
     * column list, so changing which account is primary has to go through updatePrimaryAccount.
     */
    private boolean primaryAccount;
    private String signature;
    private boolean removeMessages;
    private boolean isActive;
    private String errorMessage;
    private boolean requestReceipt;
    private boolean requestRead;
    private boolean requestDelete;
    private boolean isListAddress;
    private boolean moderatedList;
    private boolean deleteRemoteMessage;

    public EmailAccount() {
    }

    /**
     * emailAccountID starts at -1 and keeps that value until insert assigns a sequence value or a
     * read method fills it from the row. update's where clause and the cache key in update both
     * use this id.
     */
    public void setEmailAccountID(int emailAccountID) {
        this.emailAccountID = emailAccountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
    public void setPop3Server(String pop3Server) {
        this.pop3Server = pop3Server;
    }

    public void setPop3Port(String pop3Port) {
        this.pop3Port = pop3Port;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void setPrimaryAccount(boolean primaryAccount) {
        this.primaryAccount = primaryAccount;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
    public void setRemoveMessages(boolean removeMessages) {
        this.removeMessages = removeMessages;
    }
    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRequestReceipt(boolean requestReceipt) {
        this.requestReceipt = requestReceipt;
    }

    public void setRequestRead(boolean requestRead) {
        this.requestRead = requestRead;
    }

    public void setRequestDelete(boolean requestDelete) {
        this.requestDelete = requestDelete;
    }

    public void setIsListAddress(boolean isListAddress) {
        this.isListAddress = isListAddress;
    }

    public void setModeratedList(boolean moderatedList) {
        this.moderatedList = moderatedList;
    }

    public void setDeleteRemoteMessage(boolean deleteRemoteMessage) {
        this.deleteRemoteMessage = deleteRemoteMessage;
    }

    public int getEmailAccountID() {
        return emailAccountID;
    }

    public int getAccountID() {
        return accountID;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getAccountType() {
    	return accountType;
    }

    public String getPop3Server() {
        return pop3Server;
    }

    public String getPop3Port() {
        return pop3Port;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public boolean getPrimaryAccount() {
        return primaryAccount;
    }

    public String getSignature() {
        return signature;
    }
    public boolean getRemoveMessages() {
        return removeMessages;
    }
    public boolean getIsActive() {
        return isActive;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean getRequestReceipt() {
        return requestReceipt;
    }

    public boolean getRequestRead() {
        return requestRead;
    }

    public boolean getRequestDelete() {
        return requestDelete;
    }

    public boolean getIsListAddress() {
        return isListAddress;
    }

    public boolean getModeratedList() {
        return moderatedList;
    }

    public boolean getDeleteRemoteMessage() {
    	return deleteRemoteMessage;
    }

    // Column list used by the full-account read methods, in the order the columns are mapped to fields
    protected static final String columnList = new StringBuffer(" EMAIL_ACCOUNT_ID, ACCOUNT_ID, NAME, EMAIL_ADDRESS, ")
            .append(new StringBuffer().append(" USERNAME, ").append(Constants.PASSWORD_COLNAME).append(", FIRSTNAME, LASTNAME, POP3_SERVER, POP3_PORT, ").toString())
            .append(" SMTP_SERVER, SMTP_PORT, PRIMARY_ACCOUNT, SIGNATURE, REMOVE_MSGS, ")
            .append(" IS_ACTIVE, ERROR_MSG, REQUEST_RECEIPT, REQUEST_READ, REQUEST_DELETE, IS_LIST_ADDRESS, MODERATED_LIST, ACCOUNT_TYPE, DELETE_REMOTE_MSG").toString();

    /**
     * Returns the account with the given EMAIL_ACCOUNT_ID, or null when no row matches. A cache
     * hit returns at once without touching the database. On a miss one row is read, and the result
     * is handed to the cache under the same id before it is returned.
     */
    public static EmailAccount read(int id) throws SQLException {

        Connection con = null;
        EmailAccount acct = null;

        // Entries in this region are keyed by a boxed Integer of the id. update, delete and
        // updatePrimaryAccount remove entries using the same region name and the same key type.
        acct = (EmailAccount)CacheManager.get("emailAccount", new Integer(id));
        if(acct != null)
            return acct;
        
        // The id is bound as parameter 1. columnList fixes the positions 1 to 24 that the setters
        // below read.
        String SQL = new StringBuffer("select ").append(columnList).append(" from EMAIL_ACCOUNT where EMAIL_ACCOUNT_ID = ?").toString();

        try {

            // A null connection from the pool is turned into an SQLException, which the catch
            // below wraps again with the method name. The finally block still runs and passes con
            // to freeConnection.
            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, id);

            ResultSet rset = stmt.executeQuery();

            // Only the first row is mapped. When there is no row, acct stays null.
            if (rset.next()) {

                acct = new EmailAccount();

                // Positions follow columnList exactly. For example, ACCOUNT_TYPE is column 23 even
                // though accountType is declared near the top of the fields. Reordering columnList
                // therefore means changing all five mapping blocks in this class and the insert
                // statement.
                acct.setEmailAccountID(rset.getInt(1));
                acct.setAccountID(rset.getInt(2));
                acct.setName(rset.getString(3));
                acct.setEmailAddress(rset.getString(4));
                acct.setUsername(rset.getString(5));
                acct.setPassword(rset.getString(6));
                acct.setFirstname(rset.getString(7));
                acct.setLastname(rset.getString(8));
                acct.setPop3Server(rset.getString(9));
                acct.setPop3Port(rset.getString(10));
                acct.setSmtpServer(rset.getString(11));
                acct.setSmtpPort(rset.getString(12));
                // Flag columns come back as strings and are turned into booleans by
                // StrLib.stringToBoolean. For PRIMARY_ACCOUNT and IS_LIST_ADDRESS, the stored text
                // has to be 'Y' for the filters in readPrimaryAccount and readAll(int, true) to
                // find the row.
                acct.setPrimaryAccount(StrLib.stringToBoolean(rset.getString(13)));
                acct.setSignature(rset.getString(14));
                acct.setRemoveMessages(StrLib.stringToBoolean(rset.getString(15)));
                acct.setIsActive(StrLib.stringToBoolean(rset.getString(16)));
                acct.setErrorMessage(rset.getString(17));
                acct.setRequestReceipt(StrLib.stringToBoolean(rset.getString(18)));
                acct.setRequestRead(StrLib.stringToBoolean(rset.getString(19)));
                acct.setRequestDelete(StrLib.stringToBoolean(rset.getString(20)));
                acct.setIsListAddress(StrLib.stringToBoolean(rset.getString(21)));
                acct.setModeratedList(StrLib.stringToBoolean(rset.getString(22)));
                acct.setAccountType(rset.getString(23));
                acct.setDeleteRemoteMessage(StrLib.stringToBoolean(rset.getString(24)));

            }

            rset.close();

            stmt.close();

            // Reached only after the query and mapping succeeded, so a failed lookup never reaches
            // the cache. When no row matched, the null acct is passed to the cache as well.
            CacheManager.addObject("emailAccount", new Integer(id), acct);

        }
        catch (SQLException e) {
            // The new exception carries only the method name plus the original message text. The
            // original's SQLState, vendor error code and stack trace are not attached.
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.read() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return acct;

    }

    /**
     * Returns the account flagged PRIMARY_ACCOUNT = 'Y' for the given owning account, or null if
     * none is flagged. Unlike read(int), it neither reads nor fills the cache, so it queries the
     * database on every call. If more than one row carries the flag, only the first returned row
     * is mapped, and the query has no order by.
     */
    public static EmailAccount readPrimaryAccount(int accountID) throws SQLException {

        Connection con = null;
        EmailAccount acct = null;

        // PRIMARY_ACCOUNT is matched against the literal 'Y', the same value updatePrimaryAccount
        // writes; only accountID is bound.
        String SQL = new StringBuffer("select ").append(columnList).append(" from EMAIL_ACCOUNT where ACCOUNT_ID = ? and PRIMARY_ACCOUNT = 'Y'").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            ResultSet rset = stmt.executeQuery();

            if (rset.next()) {

                acct = new EmailAccount();

                acct.setEmailAccountID(rset.getInt(1));
                acct.setAccountID(rset.getInt(2));
                acct.setName(rset.getString(3));
                acct.setEmailAddress(rset.getString(4));
                acct.setUsername(rset.getString(5));
                acct.setPassword(rset.getString(6));
                acct.setFirstname(rset.getString(7));
                acct.setLastname(rset.getString(8));
                acct.setPop3Server(rset.getString(9));
                acct.setPop3Port(rset.getString(10));
                acct.setSmtpServer(rset.getString(11));
                acct.setSmtpPort(rset.getString(12));
                acct.setPrimaryAccount(StrLib.stringToBoolean(rset.getString(13)));
                acct.setSignature(rset.getString(14));
                acct.setRemoveMessages(StrLib.stringToBoolean(rset.getString(15)));
                acct.setIsActive(StrLib.stringToBoolean(rset.getString(16)));
                acct.setErrorMessage(rset.getString(17));
                acct.setRequestReceipt(StrLib.stringToBoolean(rset.getString(18)));
                acct.setRequestRead(StrLib.stringToBoolean(rset.getString(19)));
                acct.setRequestDelete(StrLib.stringToBoolean(rset.getString(20)));
                acct.setIsListAddress(StrLib.stringToBoolean(rset.getString(21)));
                acct.setModeratedList(StrLib.stringToBoolean(rset.getString(22)));
                acct.setAccountType(rset.getString(23));
                acct.setDeleteRemoteMessage(StrLib.stringToBoolean(rset.getString(24)));

            }

            rset.close();

            stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.readPrimaryAccount() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return acct;

    }

    /**
     * Convenience form of readAll(int, boolean) that keeps only rows with IS_LIST_ADDRESS = 'Y'.
     */
    public static ArrayList readAllListAddresses(int accountID) throws SQLException {

        return readAll(accountID, true);

    }

    /**
     * Convenience form of readAll(int, boolean) that returns every email account of the owning
     * account, list addresses included.
     */
    public static ArrayList readAll(int accountID) throws SQLException {

        return readAll(accountID, false);

    }

    /**
     * Builds one EmailAccount per matching row and returns them in a new ArrayList, which is empty
     * when nothing matches. The result is not cached. With no order by, the rows come back in
     * whatever order the database returns.
     */
    public static ArrayList readAll(int accountID, boolean listAddressesOnly) throws SQLException {

        Connection con = null;
        ArrayList al = new ArrayList();

        String SQL = new StringBuffer("select ").append(columnList).append(" from EMAIL_ACCOUNT where ACCOUNT_ID = ?").toString();

        // The filter is appended as a literal, so the single parameter stays at position 1 in both
        // forms. For example, accountID 7 with the flag set runs "... where ACCOUNT_ID = ? and
        // IS_LIST_ADDRESS = 'Y'" with 7 bound.
        if(listAddressesOnly)
            SQL = new StringBuffer().append(SQL).append(" and IS_LIST_ADDRESS = 'Y'").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            ResultSet rset = stmt.executeQuery();

            // Each row gets its own new EmailAccount, so the list never holds the same object
            // twice.
            while (rset.next()) {

                EmailAccount acct = new EmailAccount();

                acct.setEmailAccountID(rset.getInt(1));
                acct.setAccountID(rset.getInt(2));
                acct.setName(rset.getString(3));
                acct.setEmailAddress(rset.getString(4));
                acct.setUsername(rset.getString(5));
                acct.setPassword(rset.getString(6));
                acct.setFirstname(rset.getString(7));
                acct.setLastname(rset.getString(8));
                acct.setPop3Server(rset.getString(9));
                acct.setPop3Port(rset.getString(10));
                acct.setSmtpServer(rset.getString(11));
                acct.setSmtpPort(rset.getString(12));
                acct.setPrimaryAccount(StrLib.stringToBoolean(rset.getString(13)));
                acct.setSignature(rset.getString(14));
                acct.setRemoveMessages(StrLib.stringToBoolean(rset.getString(15)));
                acct.setIsActive(StrLib.stringToBoolean(rset.getString(16)));
                acct.setErrorMessage(rset.getString(17));
                acct.setRequestReceipt(StrLib.stringToBoolean(rset.getString(18)));
                acct.setRequestRead(StrLib.stringToBoolean(rset.getString(19)));
                acct.setRequestDelete(StrLib.stringToBoolean(rset.getString(20)));
                acct.setIsListAddress(StrLib.stringToBoolean(rset.getString(21)));
                acct.setModeratedList(StrLib.stringToBoolean(rset.getString(22)));
                acct.setAccountType(rset.getString(23));
                acct.setDeleteRemoteMessage(StrLib.stringToBoolean(rset.getString(24)));
                
                al.add(acct);

            }

            rset.close();

            stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.readAll(int) .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return al;

    }

    /**
     * Returns only the EMAIL_ADDRESS strings of the owning account's email accounts, one per row,
     * in an ArrayList that is empty when none match. An SQL NULL address is added to the list as a
     * Java null.
     */
    public static ArrayList readAllEmail(int accountID) throws SQLException {

        Connection con = null;
        ArrayList al = new ArrayList();

        // Selects a single column, so position 1 is the address and columnList is not involved.
        String SQL = new StringBuffer("select EMAIL_ADDRESS from EMAIL_ACCOUNT where ACCOUNT_ID = ?").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            ResultSet rset = stmt.executeQuery();

            while (rset.next()) {

                al.add(rset.getString(1));

            }

            rset.close();

            stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.readAllEmail(int) .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return al;

    }

    /**
     * Returns every email account in the table, sorted by NAME and then EMAIL_ADDRESS. After the
     * first call the list comes from the cache under "emailAccounts"/"all". That entry stays until
     * insert, update, delete or updatePrimaryAccount removes it.
     */
    public static ArrayList readAll() throws SQLException {

        Connection con = null;
        ArrayList al = null;

        // The cache is checked before the list is created, so a hit skips the database entirely.
        al = (ArrayList)CacheManager.get("emailAccounts", "all");
        if(al != null)
            return al;
                    
        al = new ArrayList();

        // There is no where clause and no parameter, so the whole table is loaded into one list.
        String SQL = new StringBuffer("select ").append(columnList).append(" from EMAIL_ACCOUNT order by NAME, EMAIL_ADDRESS").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            ResultSet rset = stmt.executeQuery();

            while (rset.next()) {

                EmailAccount acct = new EmailAccount();

                acct.setEmailAccountID(rset.getInt(1));
                acct.setAccountID(rset.getInt(2));
                acct.setName(rset.getString(3));
                acct.setEmailAddress(rset.getString(4));
                acct.setUsername(rset.getString(5));
                acct.setPassword(rset.getString(6));
                acct.setFirstname(rset.getString(7));
                acct.setLastname(rset.getString(8));
                acct.setPop3Server(rset.getString(9));
                acct.setPop3Port(rset.getString(10));
                acct.setSmtpServer(rset.getString(11));
                acct.setSmtpPort(rset.getString(12));
                acct.setPrimaryAccount(StrLib.stringToBoolean(rset.getString(13)));
                acct.setSignature(rset.getString(14));
                acct.setRemoveMessages(StrLib.stringToBoolean(rset.getString(15)));
                acct.setIsActive(StrLib.stringToBoolean(rset.getString(16)));
                acct.setErrorMessage(rset.getString(17));
                acct.setRequestReceipt(StrLib.stringToBoolean(rset.getString(18)));
                acct.setRequestRead(StrLib.stringToBoolean(rset.getString(19)));
                acct.setRequestDelete(StrLib.stringToBoolean(rset.getString(20)));
                acct.setIsListAddress(StrLib.stringToBoolean(rset.getString(21)));
                acct.setModeratedList(StrLib.stringToBoolean(rset.getString(22)));
                acct.setAccountType(rset.getString(23));
                acct.setDeleteRemoteMessage(StrLib.stringToBoolean(rset.getString(24)));
                
                al.add(acct);

            }

            rset.close();

            stmt.close();

            // Stored only after every row was mapped. If a row fails during the loop, the
            // exception leaves this method and the partial list is neither cached nor returned.
            CacheManager.addObject("emailAccounts", "all", al);
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.readAll() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return al;

    }

    /**
     * Looks up an account by exact EMAIL_ADDRESS match and returns the first matching row, or
     * null. No cache is read or filled.
     */
    public static EmailAccount readByEmailAddress(String emailAddress) throws SQLException {

        Connection con = null;
        EmailAccount acct = null;

        String SQL = new StringBuffer("select ").append(columnList).append(" from EMAIL_ACCOUNT where EMAIL_ADDRESS = ?").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setString(1, emailAddress);

            ResultSet rset = stmt.executeQuery();

            if (rset.next()) {

                acct = new EmailAccount();

                acct.setEmailAccountID(rset.getInt(1));
                acct.setAccountID(rset.getInt(2));
                acct.setName(rset.getString(3));
                acct.setEmailAddress(rset.getString(4));
                acct.setUsername(rset.getString(5));
                acct.setPassword(rset.getString(6));
                acct.setFirstname(rset.getString(7));
                acct.setLastname(rset.getString(8));
                acct.setPop3Server(rset.getString(9));
                acct.setPop3Port(rset.getString(10));
                acct.setSmtpServer(rset.getString(11));
                acct.setSmtpPort(rset.getString(12));
                acct.setPrimaryAccount(StrLib.stringToBoolean(rset.getString(13)));
                acct.setSignature(rset.getString(14));
                acct.setRemoveMessages(StrLib.stringToBoolean(rset.getString(15)));
                acct.setIsActive(StrLib.stringToBoolean(rset.getString(16)));
                acct.setErrorMessage(rset.getString(17));
                acct.setRequestReceipt(StrLib.stringToBoolean(rset.getString(18)));
                acct.setRequestRead(StrLib.stringToBoolean(rset.getString(19)));
                acct.setRequestDelete(StrLib.stringToBoolean(rset.getString(20)));
                acct.setIsListAddress(StrLib.stringToBoolean(rset.getString(21)));
                acct.setModeratedList(StrLib.stringToBoolean(rset.getString(22)));
                acct.setAccountType(rset.getString(23));
                acct.setDeleteRemoteMessage(StrLib.stringToBoolean(rset.getString(24)));

            }

            rset.close();

            stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.readByEmailAddress() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return acct;

    }

    /**
     * Stores this object as a new row. A fresh EMAIL_ACCOUNT_ID is drawn from Sequence on the same
     * connection and written into the object first, so after a successful call getEmailAccountID()
     * returns the new key. Any id set beforehand is overwritten.
     */
    public void insert() throws SQLException {

        Connection con = null;

        // Column order here matches columnList, so placeholder n writes the field that the read
        // methods take from column n. All 24 placeholders must stay in step with the setters
        // below.
        String SQL = new StringBuffer().append("insert into EMAIL_ACCOUNT ")
                .append("(EMAIL_ACCOUNT_ID, ACCOUNT_ID, NAME, EMAIL_ADDRESS, ")
                .append(new StringBuffer().append(" USERNAME, ").append(Constants.PASSWORD_COLNAME).append(", FIRSTNAME, LASTNAME, POP3_SERVER, POP3_PORT, ").toString())
                .append(" SMTP_SERVER, SMTP_PORT, PRIMARY_ACCOUNT, SIGNATURE, REMOVE_MSGS, IS_ACTIVE, ")
                .append(" ERROR_MSG, REQUEST_RECEIPT, REQUEST_READ, REQUEST_DELETE, IS_LIST_ADDRESS, MODERATED_LIST, ACCOUNT_TYPE, DELETE_REMOTE_MSG) ")
                .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            // The id is assigned before executeUpdate, so if the insert then fails, the object
            // still holds the drawn id rather than -1.
            setEmailAccountID((int)Sequence.getSequence(con, "EMAIL_ACCOUNT_ID"));

            stmt.setInt(1, getEmailAccountID());
            stmt.setInt(2, getAccountID());
            stmt.setString(3, getName());
            stmt.setString(4, getEmailAddress());
            stmt.setString(5, getUsername());
            stmt.setString(6, getPassword());
            stmt.setString(7, getFirstname());
            stmt.setString(8, getLastname());
            stmt.setString(9, getPop3Server());
            stmt.setString(10, getPop3Port());
            stmt.setString(11, getSmtpServer());
            stmt.setString(12, getSmtpPort());
            // Booleans are written with StrLib.booleanToString, the counterpart of the
            // stringToBoolean calls in the read methods.
            stmt.setString(13, StrLib.booleanToString(getPrimaryAccount()));
            stmt.setString(14, getSignature());
            stmt.setString(15, StrLib.booleanToString(getRemoveMessages()));
            stmt.setString(16, StrLib.booleanToString(getIsActive()));
            stmt.setString(17, getErrorMessage());
            stmt.setString(18, StrLib.booleanToString(getRequestReceipt()));
            stmt.setString(19, StrLib.booleanToString(getRequestRead()));
            stmt.setString(20, StrLib.booleanToString(getRequestDelete()));
            stmt.setString(21, StrLib.booleanToString(getIsListAddress()));
            stmt.setString(22, StrLib.booleanToString(getModeratedList()));
            stmt.setString(23, getAccountType());
            stmt.setString(24, StrLib.booleanToString(getDeleteRemoteMessage()));

            stmt.executeUpdate();

            stmt.close();

            // Only the full-list entry is evicted, so the next readAll() call reloads and includes
            // the new row.
            CacheManager.remove("emailAccounts", "all");
            
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.insert() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

    }

    /**
     * Writes every field except PRIMARY_ACCOUNT back to the row whose EMAIL_ACCOUNT_ID equals this
     * object's id. If the id matches no row, executeUpdate changes nothing and no exception is
     * raised.
     */
    public void update() throws SQLException {

        Connection con = null;

        // Placeholder numbering differs from insert. With PRIMARY_ACCOUNT absent, SIGNATURE
        // becomes parameter 12 and DELETE_REMOTE_MSG 22, and EMAIL_ACCOUNT_ID moves to the where
        // clause as parameter 23.
        String SQL = new StringBuffer().append("update EMAIL_ACCOUNT set ACCOUNT_ID = ?, ")
                .append("                   NAME         = ?, ")
                .append("                   EMAIL_ADDRESS = ?, ")
                .append("                   USERNAME     = ?, ")
                .append(new StringBuffer().append("                   ").append(Constants.PASSWORD_COLNAME).append("     = ?, ").toString())
                .append("                   FIRSTNAME    = ?, ")
                .append("                   LASTNAME     = ?, ")
                .append("                   POP3_SERVER  = ?, ")
                .append("                   POP3_PORT    = ?, ")
                .append("                   SMTP_SERVER  = ?, ")
                .append("                   SMTP_PORT    = ?, ")
                .append("                   SIGNATURE    = ?, ")
                .append("                   REMOVE_MSGS  = ?, ")
                .append("                   IS_ACTIVE    = ?, ")
                .append("                   ERROR_MSG    = ?, ")
                .append("                REQUEST_RECEIPT = ?, ")
                .append("                   REQUEST_READ = ?, ")
                .append("                 REQUEST_DELETE = ?, ")
                .append("                IS_LIST_ADDRESS = ?, ")
                .append("                 MODERATED_LIST = ?, ")
                .append("                   ACCOUNT_TYPE = ?, ")
                .append("              DELETE_REMOTE_MSG = ?  ")
                .append("where EMAIL_ACCOUNT_ID = ?").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            new Password(getPassword(), ServiceManager.saltString);

            stmt.setInt(1, getAccountID());
            stmt.setString(2, getName());
            stmt.setString(3, getEmailAddress());
            stmt.setString(4, getUsername());
            stmt.setString(5, getPassword());
            stmt.setString(6, getFirstname());
            stmt.setString(7, getLastname());
            stmt.setString(8, getPop3Server());
            stmt.setString(9, getPop3Port());
            stmt.setString(10, getSmtpServer());
            stmt.setString(11, getSmtpPort());
            stmt.setString(12, getSignature());
            stmt.setString(13, StrLib.booleanToString(getRemoveMessages()));
            stmt.setString(14, StrLib.booleanToString(getIsActive()));
            stmt.setString(15, getErrorMessage());
            stmt.setString(16, StrLib.booleanToString(getRequestReceipt()));
            stmt.setString(17, StrLib.booleanToString(getRequestRead()));
            stmt.setString(18, StrLib.booleanToString(getRequestDelete()));
            stmt.setString(19, StrLib.booleanToString(getIsListAddress()));
            stmt.setString(20, StrLib.booleanToString(getModeratedList()));
            stmt.setString(21, getAccountType());
            stmt.setString(22, StrLib.booleanToString(getDeleteRemoteMessage()));
            stmt.setInt(23, getEmailAccountID());

            stmt.executeUpdate();

            stmt.close();
            
            // Both the single-account entry and the full list are evicted, so neither read(int)
            // nor readAll() keeps returning the values from before the update.
            CacheManager.remove("emailAccount", new Integer(getEmailAccountID()));
            CacheManager.remove("emailAccounts", "all");

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.update() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

    }

    /**
     * Deletes the row with the given id, then the ListAddress rows tied to it, then drops both
     * cache entries. The EMAIL_ACCOUNT delete itself raises no error for an id with no row.
     */
    public static void delete(int id) throws SQLException {

        Connection con = null;

        String SQL = new StringBuffer("delete from EMAIL_ACCOUNT where EMAIL_ACCOUNT_ID = ?").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, id);

            stmt.executeUpdate();

            stmt.close();

            // Runs after the account row is gone and outside this method's statement. If it throws
            // an SQLException, that exception is wrapped again below and the cache removals that
            // follow are skipped.
            ListAddress.deleteByEmailAccountID(id);

            CacheManager.remove("emailAccount", new Integer(id));
            CacheManager.remove("emailAccounts", "all");
            
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.delete() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

    }

    /**
     * Makes newPrimaryID the primary email account of the owning account accountID. The current
     * primary is read first, before any change, so its id is still known for cache eviction
     * afterwards. Then every row of the owner is set to 'N' and the chosen row to 'Y', as two
     * statements run in sequence on one connection.
     */
    public static void updatePrimaryAccount(int newPrimaryID, int accountID) throws SQLException {

        Connection con = null;
        EmailAccount oldPrimary = readPrimaryAccount(accountID);

        // Clears the flag on all rows of the owner, not only on the old primary, so any second 'Y'
        // row is cleared as well.
        String SQL = new StringBuffer("update EMAIL_ACCOUNT set PRIMARY_ACCOUNT = 'N'")
                .append(" where ACCOUNT_ID = ?").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            stmt.executeUpdate();

            stmt.close();

            // Example: owner 7 has email accounts 10 (primary) and 11. updatePrimaryAccount(11, 7)
            // sets both 10 and 11 to 'N', then sets 11 to 'Y', then evicts entries 11 and 10 and
            // the full list. This statement matches on EMAIL_ACCOUNT_ID alone and does not test
            // ACCOUNT_ID.
            SQL = new StringBuffer("update EMAIL_ACCOUNT set PRIMARY_ACCOUNT = 'Y' where EMAIL_ACCOUNT_ID = ?").toString();

            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, newPrimaryID);

            stmt.executeUpdate();

            stmt.close();

            CacheManager.remove("emailAccount", new Integer(newPrimaryID));
            // oldPrimary is null when the owner had no primary before. In that case only the new
            // primary's entry and the full list are evicted.
            if (oldPrimary != null)
                CacheManager.remove("emailAccount", new Integer(oldPrimary.getEmailAccountID()));
            CacheManager.remove("emailAccounts", "all");
            
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.updatePrimaryAccount() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

    }

    /**
     * Counts the email accounts of the owning account. count(*) yields a row even when nothing
     * matches, so an owner with no email accounts gives 0 from the query itself. The initial 0 is
     * kept only if no row comes back at all.
     */
    public static int getNumAccounts(int accountID) throws SQLException {

        int count = 0;
        Connection con = null;

        String SQL = new StringBuffer("select count(*) from EMAIL_ACCOUNT ")
                .append(" where ACCOUNT_ID = ?").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setInt(1, accountID);

            ResultSet rset = stmt.executeQuery();

            if (rset.next()) {
                count = rset.getInt(1);
            }

            rset.close();
            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in EmailAccount.getNumAccounts() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return count;

    }

}
