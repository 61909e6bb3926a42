/*
 * Maps one row of the USER_ACTION table to an object carrying a mail filter ID, three user-entered
 * text values and the name of the action to run. The static read and readAll query by action ID or
 * by filter ID. They obtain each object from FilterManager.getAction using the stored ACTION_NAME,
 * then copy the columns in by position. The instance methods insert, update and delete write the
 * object back, keyed on userActionID, while the static delete clears every action of a filter.
 * Each database method takes its own connection from ServiceManager.DBConnManager and hands it
 * back in a finally block, so calls share no connection state.
 */
package com.fenvivik.webtop.filters;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

public class UserAction {
	/**
	 * Codes for getInputType; the base class reports NO_INPUT, and the other three are values a
	 * subclass can return.
	 */
	public static final int NO_INPUT                  = -1;
	public static final int TEXT_INPUT                = 0;
	public static final int FOLDER_LIST_INPUT         = 1;
	public static final int TEXTAREA_INPUT            = 2;

	/**
	 * Holds -1 until insert stores the next USER_ACTION_ID sequence value; update and delete key
	 * on this field, so calling them before insert or read targets ID -1.
	 */
	private int userActionID = -1;              // Automatically populated when inserted in the 
												// database
	private int mailFilterID = -1;              // Mail Filter ID this object will be associated with 
	/**
	 * Written as is to USER_TEXT_1 by insert and update; read and readAll fill it from column 3.
	 */
	private String userText1;                   // User entered text for this object
	private String userText2;                   // User entered text for this object
	private String userText3;                   // User entered text for this object
	private String actionName;                  // name of action this object will perform
	
	// constructors
	public UserAction() {
	}

	/**
	 * Sets only the action name; both IDs stay -1 and the three texts stay null until set or read.
	 */
	public UserAction(String name) {
		actionName = name;
	}

	public void setUserActionID(int id) {userActionID = id;}
	public void setMailFilterID(int id) {mailFilterID = id;}
	public void setUserText1(String text) {userText1 = text;}
	public void setUserText2(String text) {userText2 = text;}
	public void setUserText3(String text) {userText3 = text;}
	public void setActionName(String name) {actionName = name;}

	public int getUserActionID() {return userActionID;}
	public int getMailFilterID() {return mailFilterID;}
	public String getUserText1() {return userText1;}
	public String getUserText2() {return userText2;}
	public String getUserText3() {return userText3;}
	public String getActionName() {return actionName;}
	// dummy methods to be over-ridden in subclasses
	public String getDescription() {return null;}
	public String getActionText()  {return null;}
	public int getInputType() {return NO_INPUT;}
	/**
	 * The base class answers true for every action.
	 */
	public boolean doDefaultAction() {return true;}

	// columns of the USER_ACTION table
	protected static final String columnList = new StringBuffer(" USER_ACTION_ID, MAIL_FILTER_ID, USER_TEXT_1, USER_TEXT_2, USER_TEXT_3, ACTION_NAME ").toString();

	/**
	 * Read from database and return an instance of UserAction object.
	 */
	public static FilterAction read(int id) throws SQLException {
		
		// Starts null so the finally block still has a value to pass to freeConnection when
		// getConnection throws or returns null.
		Connection con = null;
		// Returned as null when no row has the given ID.
		FilterAction m = null;
				
		// The select list is columnList, whose order fixes the positional indexes 1 to 6 read
		// below; reordering it without the getters would put values into the wrong fields.
		String SQL = new StringBuffer( "select ")
						.append(columnList)
						.append(" from USER_ACTION where USER_ACTION_ID = ?")
						.toString();
		try {
			// A null connection is turned into an SQLException, which the catch block then rewraps
			// with its own message prefix.
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");

			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			ResultSet rset = stmt.executeQuery();
			
			// USER_ACTION_ID is matched exactly, so only the first row, if any, is mapped.
			if (rset.next()) {
				// The concrete object comes from FilterManager by the stored name, and every later
				// setter is applied to that object, so the row's values land in whatever object
				// the name selects.
				m = FilterManager.getAction(rset.getString("ACTION_NAME")); 
	
				m.setUserActionID(rset.getInt(1));
				m.setMailFilterID(rset.getInt(2));
				m.setUserText1(rset.getString(3));
				m.setUserText2(rset.getString(4));
				m.setUserText3(rset.getString(5));
				m.setActionName(rset.getString(6));
			}
			
			rset.close();
			stmt.close();
		}
		catch (Exception e) {throw new SQLException (new StringBuffer( "SQL Error in UserAction.read() .").append(e.getMessage()).toString());
		} finally {
			// Runs on success and on every failure, so the connection is handed back even when the
			// query throws.
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return m;
	}
	
	/**
	 * Read all entries from the database with the associated Mail Filter ID. 
	 * Objects are placed in an ArrayList and returned.  
	 */
	public static ArrayList readAll(int id) throws SQLException {
		
		Connection con = null;
		// Stays empty, not null, when the filter has no actions.
		ArrayList al = new ArrayList();
		 		
		String SQL = new StringBuffer( "select ").append(columnList).append(" from USER_ACTION where MAIL_FILTER_ID = ?").toString();
	
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null) 
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			
			ResultSet rset = stmt.executeQuery();
			
			// Each row yields a separate object from FilterManager, filled in the same positional
			// order as read.
			while (rset.next()) {
				FilterAction m = FilterManager.getAction(rset.getString("ACTION_NAME")); 
	
				m.setUserActionID(rset.getInt(1));
				m.setMailFilterID(rset.getInt(2));
				m.setUserText1(rset.getString(3));
				m.setUserText2(rset.getString(4));
				m.setUserText3(rset.getString(5));
				m.setActionName(rset.getString(6));
				al.add(m);
			}
	
			rset.close();
			stmt.close();
		}
		catch (Exception e) {throw new SQLException (new StringBuffer("SQL Error in UserAction.readAll() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return al;
	}

	
	/**
	 * Insert a row into the database for this object.
	 * Also updates the objects perm id with the one generated.
	 */
	public void insert() throws SQLException {
		
		Connection con = null;
		
		String SQL = new StringBuffer()
						.append("insert into USER_ACTION ")
						.append("(").append(columnList).append(")")
						.append(" values (?, ?, ?, ?, ?, ?)")
						.toString();
		
		// Only SQLException is caught and rewrapped here; unlike read and readAll, other
		// exceptions reach the caller unchanged.
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);

			// The new ID is drawn from Sequence on the same connection and stored on the object
			// before binding, so the object keeps it even if executeUpdate then fails.
			setUserActionID((int)Sequence.getSequence(con, "USER_ACTION_ID"));

			// Parameter order follows columnList, so index 1 is USER_ACTION_ID and index 6 is
			// ACTION_NAME.
			stmt.setInt(1, getUserActionID()); // also primary key
			stmt.setInt(2, getMailFilterID()); // FK to MAIL_FILTER table
			stmt.setString(3, getUserText1());
			stmt.setString(4, getUserText2());
			stmt.setString(5, getUserText3());
			stmt.setString(6, getActionName());

			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserAction.insert() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}		
	
	/**
	 * Update the database entry with this objects new values.
	 */
	public void update() throws SQLException {
		
		Connection con = null;
		
		// Every column but the key is rewritten from the object's fields; if no row has this
		// userActionID the statement changes nothing and raises no error.
		String SQL = new StringBuffer()
						.append("update USER_ACTION set MAIL_FILTER_ID = ?, ")
						.append("                   USER_TEXT_1  = ?, ")
						.append("                   USER_TEXT_2  = ?, ")
						.append("                   USER_TEXT_3  = ?, ")
						.append("                   ACTION_NAME  = ?  ")
						.append("where USER_ACTION_ID = ?")
						.toString();
		
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, getMailFilterID());
			stmt.setString(2, getUserText1());
			stmt.setString(3, getUserText2());
			stmt.setString(4, getUserText3());
			stmt.setString(5, getActionName());
			// The key binds last because the WHERE clause follows the five SET parameters.
			stmt.setInt(6, getUserActionID()); // also primary key

			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserAction.update() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}
	
	
	/**
	 * Delete the object from the database.
	 */
	public void delete() throws SQLException {
		
		Connection con = null;
		
		String SQL = new StringBuffer()
						.append("delete from USER_ACTION where USER_ACTION_ID = ?")
						.toString();
		
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			// Reads the field directly; the object keeps its old ID after the row is gone, so a
			// later update matches nothing.
			stmt.setInt(1, userActionID);
			stmt.executeUpdate();
			
			stmt.close();
		} catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserAction.delete() .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}		
	}
	
	
	/**
	 * Delete all entries in the database with the associated MAIL_FILTER_ID.
	 */
	static public void delete(int mailFilterID) throws SQLException {
		
		// Removes every action row of one mail filter in a single statement, whatever the action
		// names; zero matching rows is not an error.
		Connection con = null;
		
		String SQL = new StringBuffer()
						.append("delete from USER_ACTION where MAIL_FILTER_ID = ?")
						.toString();
		
		try {
			if ((con = ServiceManager.DBConnManager.getConnection()) == null)
				throw new SQLException("Unable to get database connection!");
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, mailFilterID);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {throw new SQLException (new StringBuffer("SQL Error in UserAction.delete(int) .").append(e.getMessage()).toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}
	
	/**
	 * A dummy method to be over-ridden in subclasses.
	 */
	public void runAction(int accountID, String msgUID, MimeMessage msg) throws Exception {
   }
}
