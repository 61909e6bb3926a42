/*
 * Loads, saves and deletes user account rows through pooled JDBC connections, and keeps
 * per-account IM profile lists in memory. Each database method takes a connection from
 * ServiceManager.DBConnManager, runs its statements, rethrows any SQLException with a method label
 * added to the message, and returns the connection in a finally block. read(int), setQuotaValues
 * and readSettings use CacheManager, keyed by account ID under the "account", "account_quotas" and
 * "account_settings" regions. The profile methods all work on one shared list, and removeProfile
 * and getProfileByThreadID also use a map from thread IDs to profiles.
 */
package com.fenvivik.webtop.people;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.utility.Password;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class Account {
    
    /**
     * Status codes stored in the STATUS column. Nothing here checks that a status passed to
     * setStatus, updateStatus or updateAllStatus is one of these two.
     */
    public static final String ACTIVE    = "A";
    public static final String INACTIVE  = "I";
    
    /**
     * Stays -1 until a row is read or insert() takes the next value from the ACCOUNT_ID sequence.
     */
    private int     accountID = -1;
	private String  username;
	/**
	 * Plain text until insert() replaces it with the encrypted form. The read methods never fill
	 * it because columnList leaves the password column out, so an Account that was read and then
	 * updated keeps its stored password.
	 */
	private String  password;
	private String  firstname;
	private String  lastname;
	private String  status;
	private boolean admin;
    private boolean needPasswordChange;
    private long    quotaSize;
	/**
	 * Neither this field nor usedQuotaPercent comes from a table column; setQuotaValues fills both
	 * from the "account_quotas" cache.
	 */
	private long    usedQuota;
	private int     usedQuotaPercent;
	private Date    lastLogin;
	/**
	 * Held in memory only; no SQL in this class reads or writes it.
	 */
	private boolean isLoggedIn;
	
	/**
	 * Null means not loaded yet: getIMProfiles loads it on first use, and the read methods fill it
	 * right away. Each entry is expected to be an ImProfile.
	 */
	private ArrayList IMProfiles;
	/**
	 * Maps a thread ID string to the ImProfile that owns that thread, and is kept in line with
	 * IMProfiles by removeProfile.
	 */
	private HashMap threadProfileMap = new HashMap();
	
	public void setAccountID(int i) { this.accountID = i; }
	public void setUsername(String s) { this.username = s; }
	public void setPassword(String s) { this.password = s; }
	public void setFirstname(String s) { this.firstname = s; }
	public void setLastname(String s) { this.lastname = s; }
	public void setStatus(String s) { this.status = s; }
	public void setAdmin(boolean b) { this.admin = b; }
	public void setNeedPasswordChange(boolean b) { this.needPasswordChange = b; }
    public void setQuotaSize(long l) { this.quotaSize = l; }
	public void setUsedQuota(long l) { this.usedQuota = l; }
	public void setUsedQuotaPercent(int i) { this.usedQuotaPercent = i; }
	public void setLastLogin(Date l) { this.lastLogin = l; }
	public void setIsLoggedIn(boolean b) { this.isLoggedIn = b; }
	public void setIMProfiles(ArrayList al) { this.IMProfiles = al; }
	
	public int getAccountID() { return this.accountID; }
	public String getUsername() { return this.username; }
	public String getPassword() { return this.password; }	
	public String getFirstname() { return this.firstname; }	
	public String getLastname() { return this.lastname; }
	public String getStatus() { return this.status; }
	public boolean getAdmin() { return this.admin; }
	public boolean getNeedPasswordChange() { return this.needPasswordChange; }
	public long getQuotaSize() { return this.quotaSize; }
	public long getUsedQuota() { return this.usedQuota; }
	public int getUsedQuotaPercent() { return this.usedQuotaPercent; }
	public Date getLastLogin() { return this.lastLogin; }
	public boolean getIsLoggedIn() { return this.isLoggedIn; }
	
	/**
	 * Loads the profiles lazily, the path readAll accounts take, since readAll does not set them.
	 */
	public ArrayList getIMProfiles() { 
		try {
			if (IMProfiles == null)
				IMProfiles = ImProfile.readByAccountID(this.getAccountID());
		} catch (SQLException e) { }
		return this.IMProfiles; 
	}
	
	/**
	 * Column order matters: the read methods fetch by position 1 to 9 in this order. The leading
	 * space keeps the text apart from "select".
	 */
	protected static final String columnList = 
		new StringBuffer(" ")
		.append("ACCOUNT_ID, USERNAME, FIRSTNAME, LASTNAME, STATUS, ")
		.append("ADMIN, NEED_PWORD_CHANGE, QUOTA_SIZE, LAST_LOGIN ")
		.toString();
	
	/**
	 * Returns the account with this ID, or null if no row matches, and looks in the "account"
	 * cache first. On a cache hit no query runs. On a miss the row and its IM profiles are loaded
	 * and the result is stored in the cache.
	 */
	public static Account read(int id) throws SQLException {
        
        Connection con = null;
        Account acct = null;

		acct = (Account)CacheManager.get("account", new Integer(id));
		if (acct != null) return acct;

        String SQL = new StringBuffer("select ").append(columnList)
            .append(new StringBuffer()
                .append(" from ").append(Constants.ACCOUNT_COLNAME).append(" where ACCOUNT_ID = ?")
                .toString()).toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setInt(1, id);
            ResultSet rset = stmt.executeQuery();

            // ACCOUNT_ID is the key, so at most one row is read. The ADMIN and NEED_PWORD_CHANGE
            // columns are stored as strings and turned into booleans by StrLib.stringToBoolean.
            if (rset.next()) {
                acct = new Account();
                acct.setAccountID(rset.getInt(1));
                acct.setUsername(rset.getString(2));
                acct.setFirstname(rset.getString(3));
                acct.setLastname(rset.getString(4));
                acct.setStatus(rset.getString(5));
                acct.setAdmin(StrLib.stringToBoolean(rset.getString(6)));
				acct.setNeedPasswordChange(StrLib.stringToBoolean(rset.getString(7)));
				acct.setQuotaSize(rset.getLong(8));
				acct.setLastLogin(rset.getTimestamp(9));
				// Profiles are loaded eagerly here, so getIMProfiles needs no second query for
				// this object. The used quota values are not set on this path.
				acct.setIMProfiles(ImProfile.readByAccountID(acct.getAccountID()));
            }
			
			// Runs whether or not a row was found, so the cache entry for this ID holds whatever
			// acct ended up as.
			CacheManager.addObject("account", new Integer(id), acct);

            rset.close();
            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.read() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return acct;
    }
	
	/**
	 * Same mapping as read(int), but it matches on USERNAME and neither checks nor fills the
	 * cache. Returns null when no row has that username; if several do, only the first row is
	 * used.
	 */
	public static Account read(String username) throws SQLException {
        
        Connection con = null;
        Account acct = null;

        String SQL = new StringBuffer("select ").append(columnList)
            .append(new StringBuffer()
                .append(" from ").append(Constants.ACCOUNT_COLNAME).append(" where USERNAME = ?")
                .toString()).toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setString(1, username);
            ResultSet rset = stmt.executeQuery();

            if (rset.next()) {
                acct = new Account();
                acct.setAccountID(rset.getInt(1));
                acct.setUsername(rset.getString(2));
                acct.setFirstname(rset.getString(3));
                acct.setLastname(rset.getString(4));
                acct.setStatus(rset.getString(5));
                acct.setAdmin(StrLib.stringToBoolean(rset.getString(6)));
				acct.setNeedPasswordChange(StrLib.stringToBoolean(rset.getString(7)));
				acct.setQuotaSize(rset.getLong(8));
				acct.setLastLogin(rset.getTimestamp(9));
				acct.setIMProfiles(ImProfile.readByAccountID(acct.getAccountID()));
            }

            rset.close();
            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.read() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return acct;
    }
	
	/**
	 * Returns every account sorted by last name, then first name, then username, or an empty list
	 * when the table is empty. IM profiles are not loaded here; each account gets them lazily
	 * through getIMProfiles.
	 */
	public static ArrayList readAll() throws SQLException {
        
        Connection con = null;
        ArrayList al = new ArrayList();

        String SQL = new StringBuffer("select ").append(columnList)
            .append(new StringBuffer()
                .append(" from ").append(Constants.ACCOUNT_COLNAME).toString())
			.append(" order by LASTNAME, FIRSTNAME, USERNAME ").toString();

        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            ResultSet rset = stmt.executeQuery();

            while (rset.next()) {

                Account acct = new Account();
                acct.setAccountID(rset.getInt(1));
                acct.setUsername(rset.getString(2));
                acct.setFirstname(rset.getString(3));
                acct.setLastname(rset.getString(4));
                acct.setStatus(rset.getString(5));
                acct.setAdmin(StrLib.stringToBoolean(rset.getString(6)));
				acct.setNeedPasswordChange(StrLib.stringToBoolean(rset.getString(7)));
				acct.setQuotaSize(rset.getLong(8));
				acct.setLastLogin(rset.getTimestamp(9));
				// Fills the used quota fields from the cache for each row, which read(int) and
				// read(String) do not do.
				setQuotaValues(acct);
                al.add(acct);
            }

            rset.close();
            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.readAll() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
        return al;
    }
	
	/**
	 * Reads the used amount from the "account_quotas" cache and works out the percentage against
	 * quotaSize. The factor 1048576 means the quota is taken in megabytes and the used amount in
	 * bytes. Example: quotaSize 10 and used 5242880 gives 5242880 * 100 / 10485760 = 50.
	 */
	public static void setQuotaValues(Account acct) throws SQLException {
		Long quota = (Long)CacheManager.get("account_quotas", new Integer(acct.getAccountID()));
		// An account with no cache entry counts as having used 0.
		if (quota == null) quota = new Long(0);
		acct.setUsedQuota(quota.longValue());
		// A quota of zero or less would divide by zero, so the percentage is skipped and keeps its
		// earlier value, which is 0 on a new object. The result is cut down to an int, so 99.9
		// percent shows as 99.
		if (acct.getQuotaSize() > 0)
			acct.setUsedQuotaPercent((int)((acct.getUsedQuota() * 100) / (acct.getQuotaSize() * 1048576)));
	}
	
	/**
	 * Writes this object as a new row. Its ID is taken from the ACCOUNT_ID sequence on the same
	 * connection and stored in the object before the insert, so after a successful call
	 * getAccountID returns the new key.
	 */
	public void insert() throws SQLException {
        
        Connection con = null;

        String SQL = new StringBuffer()
            .append(new StringBuffer().append("insert into ").append(Constants.ACCOUNT_COLNAME).toString())
            .append(new StringBuffer().append(" (ACCOUNT_ID, USERNAME, ").append(Constants.PASSWORD_COLNAME)
				.append(", FIRSTNAME, LASTNAME, STATUS, ADMIN, NEED_PWORD_CHANGE, QUOTA_SIZE, LAST_LOGIN) ").toString())
            .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
        
        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            
			// Get and set next account ID.
            setAccountID((int)Sequence.getSequence(con, "ACCOUNT_ID"));
			
			// Encrypt the password
			Password pword = new Password(this.getPassword(), ServiceManager.saltString);
			// From here on the object holds the encrypted password, and that value is what is
			// written to the table.
			this.setPassword(pword.Get_Encrypted_Password());
			
            stmt.setInt(1, this.getAccountID());
            stmt.setString(2, this.getUsername());
            stmt.setString(3, this.getPassword());
			stmt.setString(4, this.getFirstname());
			stmt.setString(5, this.getLastname());
            stmt.setString(6, this.getStatus());
            stmt.setString(7, StrLib.booleanToString(this.getAdmin()));
            stmt.setString(8, StrLib.booleanToString(this.getNeedPasswordChange()));
            stmt.setLong(9, this.getQuotaSize());
			// A new account usually has no login yet, so a null lastLogin is written as SQL NULL
			// with an explicit TIMESTAMP type.
			if (this.lastLogin == null)
            	stmt.setNull(10, java.sql.Types.TIMESTAMP);
			else
				stmt.setTimestamp(10, new Timestamp(this.lastLogin.getTime()));
			
            stmt.executeUpdate();
            stmt.close(); 
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.insert() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
	
	/**
	 * Writes every editable column except LAST_LOGIN for the row with this account ID. The
	 * password column is set only when a non-empty password is present, so an object loaded by
	 * read, which never holds the password, leaves the stored hash unchanged.
	 */
	public void update() throws SQLException {
        
        Connection con = null;

        StringBuffer SQL = new StringBuffer()
            .append(new StringBuffer().append("update ").append(Constants.ACCOUNT_COLNAME).append(" set USERNAME  = ?, ").toString());
		
		// The password placeholder is added only in this case, which shifts every later parameter
		// index by one. With a password there are 9 parameters (ACCOUNT_ID is 9); without one
		// there are 8 (ACCOUNT_ID is 8).
		if ((this.getPassword() != null) && (this.getPassword().length() > 0))
			SQL.append(new StringBuffer().append("                   ").append(Constants.PASSWORD_COLNAME).append(" = ?, ").toString());
				
        SQL.append("                   FIRSTNAME = ?, ")
			.append("                   LASTNAME  = ?, ")
			.append("                   STATUS    = ?, ")
			.append("                   ADMIN     = ?, ")
			.append("                   NEED_PWORD_CHANGE = ?, ")
			.append("                   QUOTA_SIZE = ? ")
			.append("where ACCOUNT_ID = ?").toString();
        
        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            PreparedStatement stmt = con.prepareStatement(SQL.toString());
			
			// This test must match the one that built the SQL, or the indexes below would not line
			// up with the placeholders. Unlike insert, the encrypted value goes only into the
			// statement, and the object keeps the plain password.
			if ((this.getPassword() != null) && (this.getPassword().length() > 0)) {
				
				// Encrypt the password
				Password pword = new Password(this.getPassword(), ServiceManager.saltString);
				
				stmt.setString(1, this.getUsername());
				stmt.setString(2, pword.Get_Encrypted_Password());
				stmt.setString(3, this.getFirstname());
				stmt.setString(4, this.getLastname());
				stmt.setString(5, this.getStatus());
				stmt.setString(6, StrLib.booleanToString(this.getAdmin()));
				stmt.setString(7, StrLib.booleanToString(this.getNeedPasswordChange()));
				stmt.setLong(8, this.getQuotaSize());
				stmt.setInt(9, this.getAccountID());
			}
			else {
				stmt.setString(1, this.getUsername());
				stmt.setString(2, this.getFirstname());
				stmt.setString(3, this.getLastname());
				stmt.setString(4, this.getStatus());
				stmt.setString(5, StrLib.booleanToString(this.getAdmin()));
				stmt.setString(6, StrLib.booleanToString(this.getNeedPasswordChange()));
				stmt.setLong(7, this.getQuotaSize());
				stmt.setInt(8, this.getAccountID());
			}
            
            stmt.executeUpdate();
            stmt.close(); 
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.update() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
	
	/**
	 * Sets LAST_LOGIN to the current time for this account in the database only; the lastLogin
	 * field of this object is left as it was.
	 */
	public void updateLastLogin() throws SQLException {
        
        Connection con = null;
        
        String SQL = new StringBuffer()
            .append(new StringBuffer().append("update ").append(Constants.ACCOUNT_COLNAME).append(" set LAST_LOGIN = ? ").toString())
            .append("where ACCOUNT_ID = ?").toString();
        
        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(2, this.getAccountID());
            stmt.executeUpdate();
            stmt.close(); 
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.updateLastLogin() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
	
	/**
	 * Deletes only the account row. deleteAllRecords also removes the rows in other tables that
	 * belong to the account.
	 */
	public static void delete(int id) throws SQLException {
        
        Connection con = null;
        
        String SQL = new StringBuffer()
            .append(new StringBuffer().append("delete from ").append(Constants.ACCOUNT_COLNAME).append(" where ACCOUNT_ID = ?").toString())
            .toString();
        
        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setInt(1, id);
            stmt.executeUpdate();
            stmt.close(); 
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.delete() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
	
	/**
	 * Removes the account and everything tied to it, in this order: email accounts, filter rules
	 * and actions, filters, emails, reminder frequencies, elements, folders, the account row,
	 * gateway info, then IM profiles. Child rows found through a join are deleted before the
	 * parent rows the join needs.
	 */
	public static void deleteAllRecords(int id) throws SQLException {
        
        Connection con = null;
        
        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
			ResultSet rset;
            Statement stmt = con.createStatement();
			stmt.executeUpdate(new StringBuffer().append("delete from EMAIL_ACCOUNT where ACCOUNT_ID = ").append(id).toString());
			// A second Statement holds each open result set while the first one runs the deletes.
			// In JDBC, running a Statement again closes its current ResultSet, so using one
			// Statement for both would end the loops early.
			Statement stmt2 = con.createStatement();
			
			// Delete mail filters and mail filter criteria.
			rset = stmt2.executeQuery(new StringBuffer().append("select MAIL_FILTER_ID from MAIL_FILTER where ACCOUNT_ID = ").append(id).toString());
			// Each filter's USER_RULE and USER_ACTION rows are removed before the MAIL_FILTER
			// rows, while the filter IDs can still be looked up.
			while (rset.next()) {
				int filterID = rset.getInt(1);
				stmt.executeUpdate(new StringBuffer().append("delete from USER_RULE where MAIL_FILTER_ID = ").append(filterID).toString());
				stmt.executeUpdate(new StringBuffer().append("delete from USER_ACTION where MAIL_FILTER_ID = ").append(filterID).toString());
			}
			if (rset != null) rset.close();
			stmt.executeUpdate(new StringBuffer().append("delete from MAIL_FILTER where ACCOUNT_ID = ").append(id).toString());
			
			// Delete element and elements associated children.
			stmt.executeUpdate(new StringBuffer().append("delete from EMAIL where ACCOUNT_ID = ").append(id).toString());
			// The reminder rows are found by joining on ELEMENT, so this must run before the
			// ELEMENT delete below or the join would find nothing.
			rset = stmt2.executeQuery(new StringBuffer().append("select R.REMINDER_FREQUENCY_ID from REMINDER_FREQUENCY R, ELEMENT E where E.ELEMENT_ID = R.ELEMENT_ID and E.ACCOUNT_ID = ").append(id).toString());
			while (rset.next()) {
				int reminderID = rset.getInt(1);
				stmt.executeUpdate(new StringBuffer().append("delete from REMINDER_FREQUENCY where REMINDER_FREQUENCY_ID = ").append(reminderID).toString());
			}
			if (rset != null) rset.close();
			stmt.executeUpdate(new StringBuffer().append("delete from ELEMENT where ACCOUNT_ID = ").append(id).toString());
			stmt.executeUpdate(new StringBuffer().append("delete from FOLDER where ACCOUNT_ID = ").append(id).toString());
			
			// Delete the WebTop account/user.
			stmt.executeUpdate(new StringBuffer().append("delete from ").append(Constants.ACCOUNT_COLNAME).append(" where ACCOUNT_ID = ").append(id).toString());
			
			// Delete the IM Profiles and their IM Gateway info.
			rset = stmt2.executeQuery(new StringBuffer().append("select G.GATEWAY_INFO_ID from GATEWAY_INFO G, IM_PROFILE I where G.IM_PROFILE_ID = I.IM_PROFILE_ID and I.ACCOUNT_ID = ").append(id).toString());
			// The gateway rows are found through IM_PROFILE, so they are deleted before the
			// IM_PROFILE rows.
			while (rset.next()) {
				int gatewayID = rset.getInt(1);
				stmt.executeUpdate(new StringBuffer().append("delete from GATEWAY_INFO where GATEWAY_INFO_ID = ").append(gatewayID).toString());
			}
			if (rset != null) rset.close();
			stmt.executeUpdate(new StringBuffer().append("delete from IM_PROFILE where ACCOUNT_ID = ").append(id).toString());
			
			stmt2.close();
			stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.deleteAllRecords() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
	
	/**
	 * Returns true when some row has this username and a password equal to the encrypted form of
	 * the one given. The same salt is used here as in insert and update, so a password stored by
	 * either method matches here.
	 */
	public static boolean isValidLogin(String username, String password) throws SQLException {
        
        Connection con = null;
        
		String SQL = new StringBuffer()
            .append(new StringBuffer().append("select ACCOUNT_ID from ").append(Constants.ACCOUNT_COLNAME)
            	.append(" where USERNAME = ? and ").append(Constants.PASSWORD_COLNAME).append(" = ?").toString())
            .toString();
		
		boolean isValid = false;
        
        try {

            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            PreparedStatement stmt = con.prepareStatement(SQL);
			
			// Encrypt the password
			Password pword = new Password(password, ServiceManager.saltString);
            
			stmt.setString(1, username);
			stmt.setString(2, pword.Get_Encrypted_Password());
			ResultSet rset = stmt.executeQuery();
			// Only whether a row exists matters; the ACCOUNT_ID selected is never read.
			if (rset.next())
				isValid = true;
			
			rset.close();
            stmt.close(); 
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in Account.isValidLogin() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
		
		return isValid;
	}
	
	/**
	 * Sets SHARED, SHARED_PASSWORD and READ_ONLY to null on all folders and elements owned by this
	 * account, with two updates on one connection.
	 */
	public void unshareAllResources() throws SQLException {
	    
        Connection con = null;
        String SQL = null;
        
        try {
            
            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            SQL = "update FOLDER set SHARED = ?, SHARED_PASSWORD = ?, READ_ONLY = ? where ACCOUNT_ID = ?";
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setNull(1, java.sql.Types.VARCHAR);
            stmt.setNull(2, java.sql.Types.VARCHAR);
            stmt.setNull(3, java.sql.Types.VARCHAR);
            stmt.setInt(4, this.getAccountID());
            stmt.executeUpdate();
			stmt.close();
			
			SQL = "update ELEMENT set SHARED = ?, SHARED_PASSWORD = ?, READ_ONLY = ? where ACCOUNT_ID = ?";
            stmt = con.prepareStatement(SQL);
            stmt.setNull(1, java.sql.Types.VARCHAR);
            stmt.setNull(2, java.sql.Types.VARCHAR);
            stmt.setNull(3, java.sql.Types.VARCHAR);
            stmt.setInt(4, this.getAccountID());
            stmt.executeUpdate();
			stmt.close();
            
        } catch(SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in Account.unshareAllResources() .").append(e.getMessage()).toString());
        } 
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
	    
	}
	
	/**
	 * Clears the same three sharing columns for one element, and only if that element belongs to
	 * this account; for another account's element the update matches no row.
	 */
	public void unshareElement(int id) throws SQLException {
	    
        Connection con = null;
        String SQL = null;
        
        try {
            
            if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }
            
            SQL = "update ELEMENT set SHARED = ?, SHARED_PASSWORD = ?, READ_ONLY = ? where ACCOUNT_ID = ? and ELEMENT_ID = ?";
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setNull(1, java.sql.Types.VARCHAR);
            stmt.setNull(2, java.sql.Types.VARCHAR);
            stmt.setNull(3, java.sql.Types.VARCHAR);
            stmt.setInt(4, this.getAccountID());
            stmt.setInt(5, id);
            stmt.executeUpdate();
			stmt.close();
            
        } catch(SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in Account.unshareElement(int) .").append(e.getMessage()).toString());
        } 
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
	    
	}
	
	/**
	 * Counts the rows in the account table; returns 0 if the query gives no row.
	 */
	public static int numAccounts() throws SQLException {
        
        Connection con = null;
		
		int num = 0;
        
        String SQL = new StringBuffer()
            .append(new StringBuffer()
				.append("select count(*) from ").append(Constants.ACCOUNT_COLNAME).toString())
            	.toString();
        
        try {
            
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
			
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery(SQL);
			if (rset.next())
				num = rset.getInt(1);
			
			rset.close();
            stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in account.numAccounts() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
        return num;
        
    }
	
	/**
	 * Returns the account's settings, stored as the Note named "GLOBAL". The cache is checked
	 * first, and after a miss the result of Note.readByName is cached under the account ID.
	 */
	public static Note readSettings(int accountID) throws SQLException {
		
		Note settings = null;
		
		settings = (Note)CacheManager.get("account_settings", new Integer(accountID));
		if (settings != null) return settings;
		
		settings = Note.readByName(accountID, "GLOBAL");
		CacheManager.addObject("account_settings", new Integer(accountID), settings);
		
		return settings;
		
	}
	
	/**
	 * Sets the same STATUS on every account row, with no WHERE clause.
	 */
	public static void updateAllStatus(String status) throws SQLException {
        
        Connection con = null;
		
		int num = 0;
        
        String SQL = new StringBuffer()
            .append(new StringBuffer()
				.append("update ").append(Constants.ACCOUNT_COLNAME).append(" set STATUS = ?").toString())
            	.toString();
        
        try {
            
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setString(1, status);
			stmt.executeUpdate();
			stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in Account.updateAllStatus() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
    }
	
	/**
	 * Sets STATUS for one account; an unknown ID matches no row and raises no error.
	 */
	public static void updateStatus(int accountID, String status) throws SQLException {
        
        Connection con = null;
		
		int num = 0;
        
        String SQL = new StringBuffer()
            .append(new StringBuffer()
          		.append("update ").append(Constants.ACCOUNT_COLNAME).append(" set STATUS = ? where ACCOUNT_ID = ?").toString())
            .toString();
        
        try {
            
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setString(1, status);
			stmt.setInt(2, accountID);
			stmt.executeUpdate();
			stmt.close();

        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in Account.updateAccountStatus() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
    }
	
	/**
	 * Appends without checking for a duplicate ID. If the list was never loaded, a new one is made
	 * instead of reading the stored profiles, and the thread map is replaced with an empty one at
	 * the same time.
	 */
	public void addProfile(ImProfile profile) {
		if (IMProfiles == null) {
			IMProfiles = new ArrayList();
			threadProfileMap = new HashMap();
		}
		IMProfiles.add(profile);
	}
	
	/**
	 * A thread ID that is already present is moved to the new profile, because HashMap.put
	 * replaces the old value.
	 */
	public void addThreadProfileMap(String threadID, ImProfile profile) {
		
		if (threadProfileMap == null) {
			threadProfileMap = new HashMap();
		}
		
		threadProfileMap.put(threadID, profile);
		
	}
	
	/**
	 * Replaces the profile with the same ID in place, keeping its position in the list, or appends
	 * it when no ID matches. An unloaded list becomes a new list holding only this profile.
	 */
	public void updateProfile(ImProfile newProfile) {
		
		if (IMProfiles == null) {
			IMProfiles = new ArrayList();
			IMProfiles.add(newProfile);
			return;
		}
		
		boolean foundIt = false;
		ImProfile profile = null;
		// Stops at the first match, so if the list held two profiles with the same ID only the
		// first is replaced.
		for (int i=0; i < IMProfiles.size(); i++) {
			profile = (ImProfile)IMProfiles.get(i);
			if (profile.getImProfileID() == newProfile.getImProfileID()) {
				IMProfiles.set(i, newProfile);
				foundIt = true;
				break;
			}
		}
			
		if (!foundIt)
			IMProfiles.add(newProfile);
			
	}
	
	/**
	 * Linear search by profile ID; returns null when the list is unloaded or no ID matches.
	 */
	public ImProfile getProfile(int profileID) {
		
		if (IMProfiles == null) return null;
		
		ImProfile profile = null;
		for (int i=0; i < IMProfiles.size(); i++) {
			profile = (ImProfile)IMProfiles.get(i);
			if (profile.getImProfileID() == profileID) {
				return profile;
			}
		}
		
		return null;
			
	}
	
	/**
	 * Returns the first profile flagged as primary. If none is flagged it falls back to the first
	 * profile, and it returns null when the list is empty or not loaded.
	 */
	public ImProfile getPrimaryProfile() {
		
		if (IMProfiles == null) return null;
		
		ImProfile firstProfile = null;
		ImProfile profile = null;
		for (int i=0; i < IMProfiles.size(); i++) {
			profile = (ImProfile)IMProfiles.get(i);
			if (i == 0)
				firstProfile = profile;
			// The first entry is kept in firstProfile before this test, so the fallback works even
			// when a later profile is primary.
			if (profile.getPrimaryProfile())
				return profile;
		}
		
		return firstProfile;
			
	}
	
	/**
	 * The thread map is consulted only after the profile list has been loaded or created.
	 */
	public ImProfile getProfileByThreadID(String threadID) {
	
		if (IMProfiles == null || threadID == null) return null;
		
		return (ImProfile)threadProfileMap.get(threadID);
		
	}
	
	/**
	 * Removes the first profile with this ID and then every thread mapping that points to a
	 * profile with the same ID, so getProfileByThreadID no longer returns it. Does nothing when no
	 * profile matches.
	 */
	public void removeProfile(int profileID) {
		
		if (IMProfiles == null) return;
		
		ImProfile profile = null;
		for (int i=0; i < IMProfiles.size(); i++) {
			profile = (ImProfile)IMProfiles.get(i);
			if (profile.getImProfileID() == profileID) {
				IMProfiles.remove(i);
				/* We must remove old threadIDs for the removed profiles */
				Iterator it = threadProfileMap.values().iterator();
				// Removing through the iterator is what lets entries leave the map during the
				// loop; calling remove on the map here would throw
				// ConcurrentModificationException.
				while (it.hasNext()) {
					profile = (ImProfile)it.next();
					if (profile.getImProfileID() == profileID)
						it.remove();
				}
				break;
			}
		}
			
	}
	
	/**
	 * Finds the profile whose Jabber user has this JID, compared without its resource part; the
	 * jid argument must be given in that bare form to match. Profiles without a Jabber user are
	 * skipped.
	 */
	public ImProfile getProfileByJID(String jid) {
		
		if (IMProfiles == null) return null;
		
		ImProfile profile = null;
		IMJabberUser jabberUser = null;
		for (int i=0; i < IMProfiles.size(); i++) {
			
			profile = (ImProfile)IMProfiles.get(i);
			jabberUser = profile.getJabberUser();
			
			if (jabberUser != null) {
				if (profile.getJabberUser().getJID().getJIDWithoutResource().equals(jid))
					return profile;
			}
				
		}
		
		return null;
		
	}
	
}
