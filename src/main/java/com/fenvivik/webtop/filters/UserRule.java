/*
 * Maps one row of the USER_RULE table to a filter rule holding a mail filter ID, three
 * user-entered texts, an exception flag and the name of the rule to test. read and readAll look
 * rows up by rule ID or by filter ID, take each object from FilterManager.getRule by the stored
 * RULE_NAME, and copy the seven columns in by position. insert, update and the two delete methods
 * write back keyed on userRuleID or on a filter ID. The EXCEPTION column is handled as a string:
 * StrLib.stringToBoolean turns it into the flag on reads and StrLib.booleanToString turns the flag
 * back on writes. Every method frees its own connection in a finally block.
 */
package com.fenvivik.webtop.filters;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

public class UserRule {
	/**
	 * Codes for getInputType; MIN_MAX_INPUT has no counterpart in UserAction, and the base class
	 * reports NO_INPUT.
	 */
	public static final int NO_INPUT                  = -1;
	public static final int TEXT_INPUT                = 0;
	public static final int FOLDER_LIST_INPUT         = 1;
	public static final int TEXTAREA_INPUT            = 2;
	public static final int MIN_MAX_INPUT             = 3;

	/**
	 * Holds -1 until insert assigns the next USER_RULE_ID sequence value; update and delete key on
	 * it, so calling them first targets ID -1.
	 */
	private int userRuleID = -1;  // Automatically populated when inserted in the 
									// database
	private int mailFilterID = -1; // Mail Filter ID this object will be associated with 
	private String userText1; // User entered text for this object
	private String userText2; // User entered text for this object
	private String userText3; // User entered text for this object
	/**
	 * Stored in the EXCEPTION column with setString after StrLib.booleanToString, and read back
	 * through StrLib.stringToBoolean.
	 */
	private boolean exception;  // is this a no rule?
	/**
	 * Also the lookup key passed to FilterManager.getRule when rows are read.
	 */
	private String ruleName;    // name of rule this object encapsulates
	
 	// constructors
	public UserRule() {
	}

	public void setUserRuleID(int id) {userRuleID = id;}
	public void setMailFilterID(int id) {mailFilterID = id;}
	public void setUserText1(String text) {userText1 = text;}
	public void setUserText2(String text) {userText2 = text;}
	public void setUserText3(String text) {userText3 = text;}
	public void setException(boolean value) {exception = value;}
	public void setRuleName(String name) {ruleName = name;}

	public int getUserRuleID() {return userRuleID;}
	public int getMailFilterID() {return mailFilterID;}
	public String getUserText1() {return userText1;}
	public String getUserText2() {return userText2;}
	public String getUserText3() {return userText3;}
	public boolean getException() {return exception;}
	public String getRuleName() {return ruleName;}
	// dummy methods over-ridden in subclasses
	public String getDescription() {return null;}
	public String getActionText()  {return null;}
	/**
	 * The base answer is NO_INPUT; subclasses return one of the constants above.
	 */
	public int getInputType() {return NO_INPUT;}

	// columns of the USER_RULE table
	protected static final String columnList = new StringBuffer(" USER_RULE_ID, MAIL_FILTER_ID, USER_TEXT_1, USER_TEXT_2, USER_TEXT_3, EXCEPTION, RULE_NAME ").toString();

	/**
	 * Read from database and return an instance of UserRule object.
	 */
	public static FilterRule read(int id) throws SQLException {
		
		// Starts null so the finally block has a value to pass to freeConnection even when
		// getConnection throws or returns null.
		Connection con = null;
		// Returned as null when no USER_RULE row has the given ID.
		FilterRule m = null;
		
		// Column order in columnList fixes the indexes 1 to 7 used below, with EXCEPTION at 6 and
		// RULE_NAME at 7.
		String SQL = new StringBuffer( "select ").append(columnList).append(" from USER_RULE where USER_RULE_ID = ?").toString();
	
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			
			ResultSet rset = stmt.executeQuery();
			
			if (rset.next()) {
				// The object comes from FilterManager by RULE_NAME and receives every later
				// setter.
				m = FilterManager.getRule(rset.getString("RULE_NAME")); 
				
				m.setUserRuleID(rset.getInt(1));
				m.setMailFilterID(rset.getInt(2));
				m.setUserText1(rset.getString(3));
				m.setUserText2(rset.getString(4));
				m.setUserText3(rset.getString(5));
				// The stored text becomes the flag through StrLib, so it has to be in the form
				// booleanToString writes in insert and update.
				m.setException(StrLib.stringToBoolean(rset.getString(6)));
				m.setRuleName(rset.getString(7));
			}
			
			rset.close();
			stmt.close();
		}catch (Exception e){throw new SQLException(new StringBuffer("SQL Error in UserRule.read() .").append(e.getMessage()).toString());
		} finally {
			// Runs on success and on failure, so the connection is handed back even when the query
			// or mapping throws.
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return m;
	}
	
	/**
	 * Read all entries from the database having the specified mail filter id. 
	 * Objects are placed in an ArrayList and returned.  
	 */
	public static ArrayList readAll(int id) throws SQLException {
		
		Connection con = null;
		// Stays empty, not null, when the filter has no rules.
		ArrayList al = new ArrayList();
		
		String SQL = new StringBuffer( "select ").append(columnList).append(" from USER_RULE where MAIL_FILTER_ID = ?").toString();
		
		// Any exception in this block, not only SQLException, comes back as an SQLException whose
		// message starts with "Error in UserRule.readAll(): ".
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null) 
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			
			ResultSet rset = stmt.executeQuery();
			
			// One object per row, mapped in the same positional order as read.
			while (rset.next()) {
				FilterRule m = FilterManager.getRule(rset.getString("RULE_NAME")); 
	
				m.setUserRuleID(rset.getInt(1));
				m.setMailFilterID(rset.getInt(2));
				m.setUserText1(rset.getString(3));
				m.setUserText2(rset.getString(4));
				m.setUserText3(rset.getString(5));
				m.setException(StrLib.stringToBoolean(rset.getString(6)));
				m.setRuleName(rset.getString(7));
	
				al.add(m);
			}
			
			rset.close();
			stmt.close();
		}catch (Exception e){throw new SQLException(new StringBuffer("Error in UserRule.readAll(): ").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return al;
	}

	
	/**
	 * Insert a row into the database for this object.
	 * Updates the objects ID, which is populated from the database.
	 */
	public void insert() throws SQLException {
		
		Connection con = null;
		
		String SQL = new StringBuffer()
						.append("insert into USER_RULE ")
						.append("(").append(columnList).append(")")
						.append(" values (?, ?, ?, ?, ?, ?, ?)")
						.toString();
		
		// Only SQLException is caught and rewrapped; other exceptions pass to the caller
		// unchanged.
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			
			// The ID is drawn from Sequence on the same connection and set on the object before
			// binding, so the object holds the new key even if executeUpdate then fails.
			setUserRuleID((int)Sequence.getSequence(con, "USER_RULE_ID"));

			stmt.setInt(1, getUserRuleID()); // also primary key
			stmt.setInt(2, getMailFilterID()); // FK to MAIL_FILTER table
			stmt.setString(3, getUserText1());
			stmt.setString(4, getUserText2());
			stmt.setString(5, getUserText3());
			// The flag is written as text through StrLib so read and readAll can reverse it with
			// stringToBoolean.
			stmt.setString(6, StrLib.booleanToString(getException()));
			stmt.setString(7, getRuleName());
			
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserRule.insert() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}		
	
	
	/**
	 * Update database entry with this objects values.
	 */
	public void update() throws SQLException {
		
		Connection con = null;
		
		// Every column but the key is rewritten from the object's fields; if no row has this
		// userRuleID nothing changes and no error is raised.
		String SQL = new StringBuffer()
						.append("update USER_RULE set MAIL_FILTER_ID = ?, ")
						.append("                   USER_TEXT_1  = ?, ")
						.append("                   USER_TEXT_2 = ?, ")
						.append("                   USER_TEXT_3 = ?, ")
						.append("                   EXCEPTION  = ?, ")
						.append("                   RULE_NAME = ? ")
						.append("where USER_RULE_ID = ?")
						.toString();
		
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, getMailFilterID());
			stmt.setString(2, getUserText1());
			stmt.setString(3, getUserText2());
			stmt.setString(4, getUserText3());
			stmt.setString(5, StrLib.booleanToString(getException()));
			stmt.setString(6, getRuleName());
			// The key binds last because the WHERE clause follows the six SET parameters.
			stmt.setInt(7, getUserRuleID()); // also primary key

			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserRule.update() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}
	
	
	/**
	 * Delete the object's entry from the database.
	 */
	public void delete() throws SQLException {
		
		Connection con = null;
		
		String SQL = new StringBuffer()
						.append("delete from USER_RULE where USER_RULE_ID = ?")
						.toString();
		
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			// Reads the field directly; the object keeps its old ID after the row is gone, so a
			// later update matches nothing.
			stmt.setInt(1, userRuleID);
			stmt.executeUpdate();
			
			stmt.close();
		} catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserRule.delete() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}		
	}
	
	
	/**
	 * Delete all entries from the database having the specified mail filter id.
	 */
	static public void delete(int mailFilterID) throws SQLException {
		
		// Removes every rule row of one mail filter in one statement, whatever the rule names;
		// zero matching rows is not an error.
		Connection con = null;
		
		String SQL = new StringBuffer()
						.append("delete from USER_RULE where MAIL_FILTER_ID = ?")
						.toString();
		
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, mailFilterID);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserRule.delete(int) .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * A dummy method to be over-ridden in subclasses.
	 */
	public boolean matchRule(int accountID, MimeMessage msg) throws Exception {
		// The base rule matches no message; unless a subclass overrides matchRule, a rule of this
		// type never matches.
		return false;
	}
}
