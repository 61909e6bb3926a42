/*
 * Stores mail filter definitions in the MAIL_FILTER table and holds one filter in memory. The
 * static read methods take a pooled connection from ServiceManager.DBConnManager, map each row
 * onto a new MailFilter through the setters, then load that filter's rules and actions with
 * UserRule.readAll and UserAction.readAll. insert, update and delete each write a single row, from
 * the instance or from an ID. Every method returns its connection in a finally block and rethrows
 * any SQLException with the method name added to the message. An account's rows are ordered by the
 * column named in Constants.SEQUENCE_NAME.
 */
package com.fenvivik.webtop.filters;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Email filter for sent or received emails.
 */

public class MailFilter
{
	public static final int ADMIN_FILTER = -1; 
	/**
	 * These are the codes stored in SEND_OR_RECV. readAll(int, String) matches them exactly, and
	 * ForwardEmail compares getSendOrReceive() against SEND to decide whether a queued copy is
	 * marked read.
	 */
	public static final String SEND = "S";
	public static final String RECEIVE = "R";
	public static final String SPAM = "P";

    /**
     * Both IDs hold -1 until a read fills them or insert assigns mailFilterID from the
     * MAIL_FILTER_ID sequence.
     */
    private int mailFilterID = -1;
    private int accountID = -1;
    private String filterName;
    private String sendOrReceive;
    /**
     * Holds the filter's position within its account, stored under the Constants.SEQUENCE_NAME
     * column. readAll sorts on it, and readBySequence looks a filter up by it.
     */
    private int sequence;
    private boolean active;
    private boolean stopFilters;
    /**
     * These lists are filled by the read methods from UserRule.readAll and UserAction.readAll.
     * insert and update write only the MAIL_FILTER row and do not store them.
     */
    private ArrayList userRules;
    private ArrayList userActions;
    /**
     * This flag is not in columnList, so no read sets it and no write stores it. It stays false on
     * loaded filters unless a caller sets it.
     */
    private boolean spamFilter;
    
    public void setMailFilterID(int id)
    { 
        mailFilterID = id;
    }
    public void setAccountID(int accountID)
    { 
        this.accountID = accountID;
    }
    public void setFilterName(String filterName)
    { 
        this.filterName = filterName;
    }
    public void setSendOrReceive(String sendOrReceive)
    { 
        this.sendOrReceive = sendOrReceive;
    }
    public void setSequence(int sequence)
    { 
        this.sequence = sequence;
    }
    public void setActive(boolean active)
    { 
        this.active = active;
    }
    public void setStopFilters(boolean stopFilters)
    { 
        this.stopFilters = stopFilters;
    }
    public void setUserRules(ArrayList rules)
    { 
        this.userRules = rules;
    }
    public void setUserActions(ArrayList actions)
    { 
        this.userActions = actions;
    }
    public void setSpamFilter(boolean spamFilter)
    { 
        this.spamFilter = spamFilter;
    }


    public int getMailFilterID()
    { 
        return mailFilterID;
    }
    public int getAccountID()
    { 
        return accountID;
    }
    public String getFilterName()
    { 
        return filterName;
    }
    public String getSendOrReceive()
    { 
        return sendOrReceive;
    }
    public int getSequence()
    { 
        return sequence;
    }
    public boolean getActive()
    { 
        return active;
    }
    public boolean getStopFilters()
    { 
        return stopFilters;
    }
    public ArrayList getUserRules()
    { 
        return userRules;
    }
    public ArrayList getUserActions()
    { 
        return userActions;
    }
    public boolean getSpamFilter()
    { 
        return spamFilter;
    }

    /**
     * Lists seven columns in a fixed order. The read methods index the result set 1 to 7 and
     * insert binds parameters 1 to 7 in this same order, so adding or moving a column means
     * changing all of them together.
     */
    protected static final String columnList = " MAIL_FILTER_ID, ACCOUNT_ID, FILTER_NAME, " +
        "SEND_OR_RECV, "+Constants.SEQUENCE_NAME+", ACTIVE, STOP_FILTERS ";


	/**
	 * Returns the filter with the given MAIL_FILTER_ID together with its rules and actions, or
	 * null when no row matches.
	 */
	public static MailFilter read(int id)
		throws SQLException
	{
		Connection con = null;
		MailFilter m = null;
		String SQL = "select "+columnList+" from MAIL_FILTER where MAIL_FILTER_ID = ?";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			ResultSet rset = stmt.executeQuery();

			if (rset.next()) {
				m = new MailFilter();
            	m.setMailFilterID(rset.getInt(1));
            	m.setAccountID(rset.getInt(2));
            	m.setFilterName(rset.getString(3));
            	m.setSendOrReceive(rset.getString(4));
            	m.setSequence(rset.getInt(5));
            	// ACTIVE and STOP_FILTERS are text columns turned into booleans by
            	// StrLib.stringToBoolean. insert and update write them back with
            	// StrLib.booleanToString.
            	m.setActive(StrLib.stringToBoolean(rset.getString(6)));
            	m.setStopFilters(StrLib.stringToBoolean(rset.getString(7)));
            	// Rules and actions are loaded by separate calls keyed on the ID just read from
            	// column 1, while this method still holds its own connection.
            	m.setUserRules(UserRule.readAll(m.getMailFilterID()));
            	m.setUserActions(UserAction.readAll(m.getMailFilterID()));
			}
			rset.close();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.read() ."+e.getMessage());
    	}
    	finally
    	{
        	// This runs on success and on failure, including when getConnection returned null and
        	// the exception came from the check above. In that case freeConnection receives null.
        	ServiceManager.DBConnManager.freeConnection(con);
    	}

		return m;
	}


	/**
	 * Finds the filter of account acctid at the given position. If several rows share that
	 * position, only the first one the database returns is used; null means there is none.
	 */
	public static MailFilter readBySequence(int acctid, int sequence)
		throws SQLException
	{
		Connection con = null;
		MailFilter m = null;
		String SQL = "select "+columnList+" from MAIL_FILTER where ACCOUNT_ID = ? and "+Constants.SEQUENCE_NAME+" = ?";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, acctid);
			stmt.setInt(2, sequence);
			ResultSet rset = stmt.executeQuery();

			if (rset.next()) {
				m = new MailFilter();
            	m.setMailFilterID(rset.getInt(1));
            	m.setAccountID(rset.getInt(2));
            	m.setFilterName(rset.getString(3));
            	m.setSendOrReceive(rset.getString(4));
            	m.setSequence(rset.getInt(5));
            	m.setActive(StrLib.stringToBoolean(rset.getString(6)));
            	m.setStopFilters(StrLib.stringToBoolean(rset.getString(7)));
            	m.setUserRules(UserRule.readAll(m.getMailFilterID()));
            	m.setUserActions(UserAction.readAll(m.getMailFilterID()));
			}
			rset.close();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.readBySequence() ."+e.getMessage());
    	}
    	finally
    	{
        	ServiceManager.DBConnManager.freeConnection(con);
    	}

		return m;
	}
	

	/**
	 * Loads every filter of an account in position order, each with its rules and actions. An
	 * account with no filters gives an empty list, never null.
	 */
	public static ArrayList readAll(int id)
		throws SQLException
	{
		Connection con = null;
		MailFilter m = null;
        ArrayList al = new ArrayList();
		String SQL = "select "+columnList+" from MAIL_FILTER where ACCOUNT_ID = ? order by "+Constants.SEQUENCE_NAME;

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			ResultSet rset = stmt.executeQuery();

			// Each row triggers both readAll calls, so n filters make 2n such calls; for example,
			// 5 filters make 10.
			while (rset.next())
			{
				m = new MailFilter();
            	m.setMailFilterID(rset.getInt(1));
            	m.setAccountID(rset.getInt(2));
            	m.setFilterName(rset.getString(3));
            	m.setSendOrReceive(rset.getString(4));
            	m.setSequence(rset.getInt(5));
            	m.setActive(StrLib.stringToBoolean(rset.getString(6)));
            	m.setStopFilters(StrLib.stringToBoolean(rset.getString(7)));
            	m.setUserRules(UserRule.readAll(m.getMailFilterID()));
            	m.setUserActions(UserAction.readAll(m.getMailFilterID()));
                al.add(m);
			}
			rset.close();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.readAll() ."+e.getMessage());
    	}
    	finally
    	{
        	ServiceManager.DBConnManager.freeConnection(con);
    	}

		return al;
	}


	/**
	 * Works like readAll(int) but keeps only filters whose SEND_OR_RECV equals sendOrRecv exactly,
	 * such as SEND or RECEIVE. A code with no rows gives an empty list.
	 */
	public static ArrayList readAll(int id, String sendOrRecv)
		throws SQLException
	{
		Connection con = null;
		MailFilter m = null;
        ArrayList al = new ArrayList();
		String SQL = "select "+columnList+" from MAIL_FILTER where ACCOUNT_ID = ? "+
			" and SEND_OR_RECV = ? order by "+Constants.SEQUENCE_NAME;

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			stmt.setString(2, sendOrRecv);
			ResultSet rset = stmt.executeQuery();

			while (rset.next())
			{
				m = new MailFilter();
            	m.setMailFilterID(rset.getInt(1));
            	m.setAccountID(rset.getInt(2));
            	m.setFilterName(rset.getString(3));
            	m.setSendOrReceive(rset.getString(4));
            	m.setSequence(rset.getInt(5));
            	m.setActive(StrLib.stringToBoolean(rset.getString(6)));
            	m.setStopFilters(StrLib.stringToBoolean(rset.getString(7)));
            	m.setUserRules(UserRule.readAll(m.getMailFilterID()));
            	m.setUserActions(UserAction.readAll(m.getMailFilterID()));
                al.add(m);
			}
			rset.close();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.readAll(): "+e.getMessage());
    	}
    	finally
    	{
        	ServiceManager.DBConnManager.freeConnection(con);
    	}

		return al;
	}

	
	/**
	 * Counts all filters of an account, whatever their direction or active flag. count(*) always
	 * returns one row, so 0 means the account has no filters.
	 */
	public static int readFilterCount(int id)
		throws SQLException
	{
		Connection con = null;
		int count = 0;
		String SQL = "select count(*) from MAIL_FILTER where ACCOUNT_ID = ?";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			ResultSet rset = stmt.executeQuery();

			if (rset.next()) {
				count = rset.getInt(1);
			}
			rset.close();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.readFilterCount() ."+e.getMessage());
    	}
    	finally
    	{
        	ServiceManager.DBConnManager.freeConnection(con);
    	}

		return count;
	}
	

	/**
	 * Returns the highest position used by the account's filters.
	 */
	public static int readMaxSequence(int id)
		throws SQLException
	{
		Connection con = null;
		int seq = 0;
		String SQL = "select max("+Constants.SEQUENCE_NAME+") from MAIL_FILTER where ACCOUNT_ID = ?";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			ResultSet rset = stmt.executeQuery();

			// max over no rows yields SQL NULL, which getInt reads as 0, so an account without
			// filters gives 0. For example, positions 1, 2 and 4 give 4.
			if (rset.next())
            	seq = rset.getInt(1);
			rset.close();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.readMaxSequence() ."+e.getMessage());
    	}
    	finally
    	{
        	ServiceManager.DBConnManager.freeConnection(con);
    	}

		return seq;
	}


	/**
	 * Writes this filter as a new row from the current field values. mailFilterID is overwritten
	 * with a fresh key, so after the call getMailFilterID returns the new ID.
	 */
	public void insert()
		throws SQLException
	{
		Connection con = null;
		String SQL = "insert into MAIL_FILTER "+
			"("+columnList+")"+
			" values (?, ?, ?, ?, ?, ?, ?)";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
            if (con == null)
                throw new SQLException("Unable to get database connection!");
            PreparedStatement stmt = con.prepareStatement(SQL);

			// The new key is drawn on the same connection before binding. It stays stored in the
			// object even if executeUpdate then fails.
			setMailFilterID((int) Sequence.getSequence(con, "MAIL_FILTER_ID"));

			stmt.setInt(1, getMailFilterID());
            stmt.setInt(2, getAccountID());
            stmt.setString(3, getFilterName());
            stmt.setString(4, getSendOrReceive());
            stmt.setInt(5, getSequence());
            stmt.setString(6, StrLib.booleanToString(getActive()));
            stmt.setString(7, StrLib.booleanToString(getStopFilters()));
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
    		throw new SQLException("SQL Error in MailFilter.insert() ."+e.getMessage());
		}
		finally
		{
    		ServiceManager.DBConnManager.freeConnection(con);
		}
	}


	/**
	 * Rewrites every column except the key for the row matching mailFilterID.
	 */
	public void update()
		throws SQLException
	{
		Connection con = null;
		String SQL = "update MAIL_FILTER set ACCOUNT_ID = ?, "+
		"                   FILTER_NAME = ?, "+
		"                   SEND_OR_RECV = ?, "+
		"                   "+Constants.SEQUENCE_NAME+"     = ?, "+
		"                   ACTIVE       = ?, "+
		"                   STOP_FILTERS = ?  "+
		"where MAIL_FILTER_ID = ?";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
            if (con == null)
                throw new SQLException("Unable to get database connection!");
            PreparedStatement stmt = con.prepareStatement(SQL);

			stmt.setInt(1, getAccountID());
            stmt.setString(2, getFilterName());
            stmt.setString(3, getSendOrReceive());
            stmt.setInt(4, getSequence());
            stmt.setString(5, StrLib.booleanToString(getActive()));
            stmt.setString(6, StrLib.booleanToString(getStopFilters()));

			//where clause
			stmt.setInt(7, getMailFilterID());

			// If no row has that ID, nothing changes and no error is raised, because the update
			// count is not checked.
			stmt.executeUpdate();

			stmt.close();
		}
		catch (SQLException e)
		{
    		throw new SQLException("SQL Error in MailFilter.update() ."+e.getMessage());
		}
		finally
		{
    		ServiceManager.DBConnManager.freeConnection(con);
		}
	}


	/**
	 * Removes the MAIL_FILTER row with the given ID; this method does not touch the filter's rules
	 * and actions. An unknown ID deletes nothing and raises no error.
	 */
	public static void delete(int id)
		throws SQLException
	{
		Connection con = null;
		String SQL = "delete from MAIL_FILTER where MAIL_FILTER_ID = ?";

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			    throw new SQLException("Unable to get database connection!");
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			stmt.executeUpdate();
			stmt.close();
		}
    	catch (SQLException e)
    	{
            throw new SQLException("SQL Error in MailFilter.delete() ."+e.getMessage());
    	}
    	finally
    	{
        	ServiceManager.DBConnManager.freeConnection(con);
    	}
	}


}
