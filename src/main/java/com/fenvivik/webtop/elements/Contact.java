/*
 * Maps rows of the ELEMENT table onto contact objects and writes them back. Most readers join
 * FOLDER and keep only folders whose FOLDER_TYPE is 'C'. Each database method takes a connection
 * from ServiceManager.DBConnManager and hands it back in its finally block. The paged readers
 * write page bounds and totals back into the caller's PagingData. readByEmail fills the "contact"
 * cache region under a sender-plus-account key, and insert and update drop that key after writing.
 * Element data is a '^'-separated list of name=value pairs; splitData parses it, and compareTo
 * uses the parsed LAST_NAME so readAll(int) can sort by it.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.utility.PagingData;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.utility.Sequence;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Comparable is implemented in raw form, so compareTo takes an Object and casts it; comparing with
 * anything that is not a Contact throws ClassCastException.
 */
public class Contact extends TopElement implements Element, Comparable {

	/**
	 * Group list for this contact, filled by the readers that call ElementGroup.readByElementID.
	 * It stays null on contacts built by readAllShared and readByGroupName, and on a new Contact
	 * until setGroups is called.
	 */
	private ArrayList groups;

	public Contact() {

	}

	public void setGroups(ArrayList a) {
		groups = a;
	}

	public ArrayList getGroups() {
		return groups;
	}

	// only a plain column name and a sort direction may go into the order by clause
	private static boolean isValidSort(String sortField, String sortDir) {
		// Both values are pasted into SQL text rather than bound, so this is their only gate. A
		// name such as "E.NAME" or "ELEMENT_DATE" passes, while anything with spaces, quotes or
		// commas fails. The direction may be "asc", "desc" in any case, or empty. A null field or
		// direction fails.
		return sortField != null && sortField.matches("[A-Za-z0-9_.]+")
			&& sortDir != null && sortDir.matches("(?i)(asc|desc)?");
	}

	/**
	 * Returns one page of the elements in folderID, optionally only the shared ones, each with its
	 * groups loaded. It overwrites the display range, total rows and total pages in pg.
	 * pg.currentPage is 1-based and the page size in pg must be nonzero.
	 */
	public ArrayList readByFolderID(int folderID, PagingData pg, String sortField, String sortDir, boolean onlyShared) throws SQLException {
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			// Checked before any SQL is built, so a rejected sort ends in the wrapped SQLException
			// and never reaches the database.
			if( !isValidSort(sortField, sortDir) )
				throw new SQLException("Invalid sort order");

			StringBuffer str = new StringBuffer()
				.append("select ")
				.append(	" ELEMENT_ID, ")
				.append(	" FOLDER_ID, ")
				.append(	" ELEMENT_TYPE_ID, ")
				.append(	" ACCOUNT_ID, ")
				.append(	" NAME, ")
				.append(	" ELEMENT_SIZE, ")
				.append(	" ELEMENT_DATE, ")
				.append(	" SENDER, ")
				.append(	" HAS_READ, ")
				.append(	" HAS_ATTACHMENTS, ")
				.append(	" ERROR_MSG, ")
				.append(	" SHARED, ")
				.append(	" SHARED_PASSWORD, ")
				.append(	" READ_ONLY ")
				.append("from ELEMENT E where FOLDER_ID = ? ");

			if( onlyShared )
				str.append(" and SHARED = 'Y' ");

			// sort the results
			query = str
				.append(" order by ").append(sortField).append(" ").append(sortDir)
				.toString();

			// A scroll-insensitive cursor is required because the page is reached with absolute()
			// and the row count is taken with last(). A forward-only result set would reject both
			// calls.
			PreparedStatement stmt = 
				con.prepareStatement(  
					query, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, 
					ResultSet.CONCUR_READ_ONLY );
			int i = 1;

			stmt.setInt(i++, folderID);

			ResultSet rset = stmt.executeQuery();

			// set the first row of the page
			pg.setDisplayNumFrom((pg.currentPage-1)*pg.getDisplayNumRows() + 1);

			// set the row limit of the page
			pg.setDisplayNumTo(pg.getDisplayNumFrom()+pg.getDisplayNumRows());

			// With currentPage 3 and 10 rows per page, from is 21 and to is 31, an exclusive
			// bound. absolute(21) returns false when there are fewer than 21 rows, so an
			// out-of-range page yields an empty list rather than an error.
			if( rset.absolute(pg.getDisplayNumFrom()) ) {
				// At most one page of rows is read. The row is mapped first and the cursor moves
				// afterwards, so the break on a false next() stops at the last row of a short
				// final page.
				for( int offset = pg.getDisplayNumFrom(); offset < pg.getDisplayNumTo(); offset++ ) {
					Contact e = new Contact();

					e.setElementID(rset.getInt(1));
					e.setFolderID(rset.getInt(2));
					e.setElementType(ElementType.read(rset.getInt(3)));
					e.setAccountID(rset.getInt(4));
					e.setName(rset.getString(5));
					e.setElementSize(rset.getLong(6));
					e.setElementDate(rset.getTimestamp(7));
					e.setSender(rset.getString(8));
					e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
					e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
					e.setErrorMsg(rset.getString(11));
					e.setShare(StrLib.stringToBoolean(rset.getString(12)));
					e.setSharePassword(rset.getString(13));
					e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

					// Each mapped row triggers a separate group lookup, so the cost of a page
					// grows with the number of rows on it.
					e.setGroups(ElementGroup.readByElementID(e.getElementID()));

					al.add(e);

					if( !rset.next())
						break;
				}
			}

			// Replaces the exclusive bound with the last row actually shown. For page 2 of size 10
			// over 15 rows, from is 11 and 5 rows are read, so to becomes 15. On an empty page it
			// becomes from - 1.
			pg.setDisplayNumTo(pg.getDisplayNumFrom() + al.size() - 1);

			// move the cursor to the end of the results to get a count of records
			rset.last();

			// After last(), getRow() is the total number of rows. With no rows, last() fails and
			// getRow() gives 0, so totals come out as 0 rows and 0 pages.
			pg.setTotalRows(rset.getRow());

			// Integer division, then the check below rounds a partial page up. For 25 rows at 10
			// per page: 25 / 10 = 2, and remainder 5 adds one, giving 3 pages.
			pg.setTotalPages((pg.getTotalRows()/pg.getDisplayNumRows()));

			if( pg.getTotalRows()%pg.getDisplayNumRows() > 0)
				pg.setTotalPages(pg.getTotalPages()+1);

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			// Only the message text of the cause is kept in the rethrown exception.
			throw( new SQLException("SQL Error in Contact.readByFolderID: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(al);
	}

	/**
	 * Returns every element in the folder with its groups loaded, with no paging, filtering or
	 * ORDER BY, so the row order is whatever the database returns.
	 */
	public ArrayList readByFolderIDExplorer(int folderID) throws Exception {
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			query = new StringBuffer()
				.append("select ")
				.append(	" ELEMENT_ID, ")
				.append(	" FOLDER_ID, ")
				.append(	" ELEMENT_TYPE_ID, ")
				.append(	" ACCOUNT_ID, ")
				.append(	" NAME, ")
				.append(	" ELEMENT_SIZE, ")
				.append(	" ELEMENT_DATE, ")
				.append(	" SENDER, ")
				.append(	" HAS_READ, ")
				.append(	" HAS_ATTACHMENTS, ")
				.append(	" ERROR_MSG, ")
				.append(	" SHARED, ")
				.append(	" SHARED_PASSWORD, ")
				.append(	" READ_ONLY ")
				.append("from ELEMENT where FOLDER_ID = ?")
				.toString();

			// A plain forward-only statement is enough here because rows are only walked with
			// next().
			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, folderID);

			ResultSet rset = stmt.executeQuery();

			while( rset.next() ) {
				Contact e = new Contact();

				e.setElementID(rset.getInt(1));
				e.setFolderID(rset.getInt(2));
				e.setElementType(ElementType.read(rset.getInt(3)));
				e.setAccountID(rset.getInt(4));
				e.setName(rset.getString(5));
				e.setElementSize(rset.getLong(6));
				e.setElementDate(rset.getTimestamp(7));
				e.setSender(rset.getString(8));
				e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				e.setErrorMsg(rset.getString(11));
				e.setShare(StrLib.stringToBoolean(rset.getString(12)));
				e.setSharePassword(rset.getString(13));
				e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

				e.setGroups(ElementGroup.readByElementID(e.getElementID()));

				al.add(e);
			}

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readByFolderIDExplorer: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(al);
	}

	/**
	 * Paged, sorted list of every element in the account's 'C' folders, each with its groups
	 * loaded. It updates pg the same way readByFolderID does. Sort names can be qualified with E
	 * or F, since both tables are in the FROM clause.
	 */
	public static ArrayList readAll(int accountID, PagingData pg, String sortField, String sortDir) throws SQLException {
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			if( !isValidSort(sortField, sortDir) )
				throw new SQLException("Invalid sort order");

			// The ELEMENT/FOLDER join is what limits the result to elements stored in folders of
			// type 'C'. The account filter is bound as a parameter, while the sort is appended as
			// text.
			query = new StringBuffer()
				.append("select ")
				.append(	" E.ELEMENT_ID, ")
				.append(	" E.FOLDER_ID, ")
				.append(	" E.ELEMENT_TYPE_ID, ")
				.append(	" E.ACCOUNT_ID, ")
				.append(	" E.NAME, ")
				.append(	" E.ELEMENT_SIZE, ")
				.append(	" E.ELEMENT_DATE, ")
				.append(	" E.SENDER, ")
				.append(	" E.HAS_READ, ")
				.append(	" E.HAS_ATTACHMENTS, ")
				.append(	" E.ERROR_MSG, ")
				.append(	" E.SHARED, ")
				.append(	" E.SHARED_PASSWORD, ")
				.append(	" E.READ_ONLY ")
				.append("from ELEMENT E, FOLDER F ")
				.append("where E.FOLDER_ID = F.FOLDER_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and F.FOLDER_TYPE = 'C' ")
				.append("order by ").append(sortField).append(" ").append(sortDir)
				.toString();

			PreparedStatement stmt = 
				con.prepareStatement(  
					query, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, 
					ResultSet.CONCUR_READ_ONLY );
			int i = 1;

			stmt.setInt(i++, accountID);

			ResultSet rset = stmt.executeQuery();

			// set the first row of the page
			pg.setDisplayNumFrom((pg.currentPage-1)*pg.getDisplayNumRows() + 1);

			// set the row limit of the page
			pg.setDisplayNumTo(pg.getDisplayNumFrom()+pg.getDisplayNumRows());

			if( rset.absolute(pg.getDisplayNumFrom()) ) {
				// Reuses i, the parameter counter, as the row number. That is why its value after
				// the loop can be stored as the display end below.
				for( i = pg.getDisplayNumFrom(); i < pg.getDisplayNumTo(); i++ ) {
					Contact e = new Contact();

					e.setElementID(rset.getInt(1));
					e.setFolderID(rset.getInt(2));
					e.setElementType(ElementType.read(rset.getInt(3)));
					e.setAccountID(rset.getInt(4));
					e.setName(rset.getString(5));
					e.setElementSize(rset.getLong(6));
					e.setElementDate(rset.getTimestamp(7));
					e.setSender(rset.getString(8));
					e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
					e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
					e.setErrorMsg(rset.getString(11));
					e.setShare(StrLib.stringToBoolean(rset.getString(12)));
					e.setSharePassword(rset.getString(13));
					e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

					e.setGroups(ElementGroup.readByElementID(e.getElementID()));

					al.add(e);

					if( !rset.next())
						break;
				}
				// Set only when absolute() reached a row. For page 2 of size 10 over 15 rows, the
				// loop breaks with i at 15 and 15 is recorded. For a page beyond the end, to keeps
				// the from-plus-size value set above.
				pg.setDisplayNumTo(i);
			}

			// move the cursor to the end of the results to get a count of records
			rset.last();

			pg.setTotalRows(rset.getRow());

			pg.setTotalPages((pg.getTotalRows()/pg.getDisplayNumRows()));

			if( pg.getTotalRows()%pg.getDisplayNumRows() > 0)
				pg.setTotalPages(pg.getTotalPages()+1);

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readAll: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(al);
	}

	/**
	 * Unpaged list of the account's shared elements in 'C' folders, without groups.
	 */
	public static ArrayList readAllShared(int accountID, String sortField, String sortDir) throws SQLException {
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			// Null sort arguments fall back to ascending by name before validation. An empty or
			// malformed sortField is still rejected.
			if( sortField == null ) sortField = "E.NAME";
			if( sortDir == null ) sortDir = "asc";

			if( !isValidSort(sortField, sortDir) )
				throw new SQLException("Invalid sort order");

			query = new StringBuffer()
				.append("select ")
				.append(	" E.ELEMENT_ID, ")
				.append(	" E.FOLDER_ID, ")
				.append(	" E.ELEMENT_TYPE_ID, ")
				.append(	" E.ACCOUNT_ID, ")
				.append(	" E.NAME, ")
				.append(	" E.ELEMENT_SIZE, ")
				.append(	" E.ELEMENT_DATE, ")
				.append(	" E.SENDER, ")
				.append(	" E.HAS_READ, ")
				.append(	" E.HAS_ATTACHMENTS, ")
				.append(	" E.ERROR_MSG, ")
				.append(	" E.SHARED, ")
				.append(	" E.SHARED_PASSWORD, ")
				.append(	" E.READ_ONLY ")
				.append("from ELEMENT E, FOLDER F ")
				.append("where E.FOLDER_ID = F.FOLDER_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and F.FOLDER_TYPE = 'C' ")
				.append("  and E.SHARED = 'Y' ")
				.append("order by ").append(sortField).append(" ").append(sortDir)
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);

			ResultSet rset = stmt.executeQuery();

			// No group lookup is made here, so getGroups() returns null on these contacts.
			while( rset.next() ) {
				Contact e = new Contact();

				e.setElementID(rset.getInt(1));
				e.setFolderID(rset.getInt(2));
				e.setElementType(ElementType.read(rset.getInt(3)));
				e.setAccountID(rset.getInt(4));
				e.setName(rset.getString(5));
				e.setElementSize(rset.getLong(6));
				e.setElementDate(rset.getTimestamp(7));
				e.setSender(rset.getString(8));
				e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				e.setErrorMsg(rset.getString(11));
				e.setShare(StrLib.stringToBoolean(rset.getString(12)));
				e.setSharePassword(rset.getString(13));
				e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

				al.add(e);
			}

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readAllShared: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(al);
	}

	/**
	 * Every element in the account's 'C' folders that has a non-empty SENDER, ordered by name,
	 * with groups loaded. In SQL, length() of a NULL SENDER is NULL, so such rows fail the > 0
	 * test and are left out as well.
	 */
	public static ArrayList readAllExplorer(int accountID) throws SQLException {
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			query = new StringBuffer()
				.append("select ")
				.append(	" E.ELEMENT_ID, ")
				.append(	" E.FOLDER_ID, ")
				.append(	" E.ELEMENT_TYPE_ID, ")
				.append(	" E.ACCOUNT_ID, ")
				.append(	" E.NAME, ")
				.append(	" E.ELEMENT_SIZE, ")
				.append(	" E.ELEMENT_DATE, ")
				.append(	" E.SENDER, ")
				.append(	" E.HAS_READ, ")
				.append(	" E.HAS_ATTACHMENTS, ")
				.append(	" E.ERROR_MSG, ")
				.append(	" E.SHARED, ")
				.append(	" E.SHARED_PASSWORD, ")
				.append(	" E.READ_ONLY ")
				.append("from ELEMENT E, FOLDER F ")
				.append("where E.FOLDER_ID = F.FOLDER_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and F.FOLDER_TYPE = 'C' ")
				.append("  and length(E.SENDER) > 0 ")
				.append("order by E.NAME")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);

			ResultSet rset = stmt.executeQuery();

			while( rset.next() ) {
				Contact e = new Contact();

				e.setElementID(rset.getInt(1));
				e.setFolderID(rset.getInt(2));
				e.setElementType(ElementType.read(rset.getInt(3)));
				e.setAccountID(rset.getInt(4));
				e.setName(rset.getString(5));
				e.setElementSize(rset.getLong(6));
				e.setElementDate(rset.getTimestamp(7));
				e.setSender(rset.getString(8));
				e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				e.setErrorMsg(rset.getString(11));
				e.setShare(StrLib.stringToBoolean(rset.getString(12)));
				e.setSharePassword(rset.getString(13));
				e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
				e.setGroups(ElementGroup.readByElementID(e.getElementID()));

				al.add(e);
			}

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readAllExplorer: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(al);
	}

	/**
	 * Reads all of the contacts in the named group and returns them in a list
	 * @param int accountID
	 * @param String groupName
	 * @exception SQLException
	 * @return ArrayList of Contact objects or an empty list
	 */
	public static ArrayList readByGroupName(int accountID, String groupName) throws SQLException {
		// Returns every element of the account linked to the group through ELEMENT_GROUP, without
		// a folder-type filter, ordering or group lookup.
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			query = new StringBuffer()
				.append("select ")
				.append(	" E.ELEMENT_ID, ")
				.append(	" E.FOLDER_ID, ")
				.append(	" E.ELEMENT_TYPE_ID, ")
				.append(	" E.ACCOUNT_ID, ")
				.append(	" E.NAME, ")
				.append(	" E.ELEMENT_SIZE, ")
				.append(	" E.ELEMENT_DATE, ")
				.append(	" E.SENDER, ")
				.append(	" E.HAS_READ, ")
				.append(	" E.HAS_ATTACHMENTS, ")
				.append(	" E.ERROR_MSG, ")
				.append(	" E.SHARED, ")
				.append(	" E.SHARED_PASSWORD, ")
				.append(	" E.READ_ONLY ")
				.append("from ELEMENT E, ELEMENT_GROUP EG ")
				.append("where E.ELEMENT_ID = EG.ELEMENT_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and EG.GROUP_NAME = ? ")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);
			// The group name is compared as given, unlike readEmailByGroupName, which lower-cases
			// both sides.
			stmt.setString(i++, groupName);

			ResultSet rset = stmt.executeQuery();

			while( rset.next() ) {
				Contact e = new Contact();

				e.setElementID(rset.getInt(1));
				e.setFolderID(rset.getInt(2));
				e.setElementType(ElementType.read(rset.getInt(3)));
				e.setAccountID(rset.getInt(4));
				e.setName(rset.getString(5));
				e.setElementSize(rset.getLong(6));
				e.setElementDate(rset.getTimestamp(7));
				e.setSender(rset.getString(8));
				e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				e.setErrorMsg(rset.getString(11));
				e.setShare(StrLib.stringToBoolean(rset.getString(12)));
				e.setSharePassword(rset.getString(13));
				e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

				al.add(e);
			}

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readByGroupName: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return( al );
	}

	/**
	 * Reads the email addresses of all of the contacts in the named group and returns them in a string
	 * @param int accountID
	 * @param String groupName
	 * @exception SQLException
	 * @return String containing a comma-delimited list of email addresses or an empty string
	 */
	public static String readEmailByGroupName(int accountID, String groupName) throws SQLException {
		Connection con = null;
		String query = new String();
		StringBuffer addresses = new StringBuffer();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			// Only SENDER is selected, for every element of the account in the group, with the
			// group name matched case-insensitively.
			query = new StringBuffer()
				.append("select E.SENDER ")
				.append("from ELEMENT E, ELEMENT_GROUP EG ")
				.append("where E.ELEMENT_ID = EG.ELEMENT_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and LOWER(EG.GROUP_NAME) = ? ")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);
			// groupName must not be null; toLowerCase() on null throws NullPointerException, which
			// the SQLException handler does not catch.
			stmt.setString(i++, groupName.toLowerCase());

			ResultSet rset = stmt.executeQuery();

			int x = 0;
			// Each address is followed by ", ". Two rows give "a@x, b@y, ", and the trailing
			// separator is cut after the connection is freed, leaving "a@x, b@y". No rows give "".
			// A NULL SENDER is appended as the text "null" by StringBuffer.append.
			while( rset.next() ) {
				addresses.append(rset.getString(1)).append(", ");
				x++;
			}

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readEmailByGroupName: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		// strip off the final ", " before returning the string.
		if( addresses.length() > 2 )
			return( addresses.substring(0, addresses.length()-2).toString() );
		else
			return( addresses.toString());
	}

	/**
	 * Runs two aggregate queries on one connection for the account's 'C' folders: the element
	 * count and the total ELEMENT_SIZE.
	 */
	public static FolderStats readAllStats(int accountID) throws SQLException {
		Connection con = null;
		FolderStats stats = new FolderStats();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Unable to get database connection!");

			String query = new StringBuffer()
				.append("select count(*) ")
				.append("from ELEMENT E, FOLDER F ")
				.append("where E.FOLDER_ID = F.FOLDER_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and F.FOLDER_TYPE = 'C' ")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);

			ResultSet rset = stmt.executeQuery();

			// count(*) always returns exactly one row, so the total is set even when it is 0.
			if( rset.next() ) {
				stats.setTotalElements(rset.getInt(1));
			}
			rset.close();
			stmt.close();

			query = new StringBuffer()
				.append("select sum(ELEMENT_SIZE) ")
				.append("from ELEMENT E, FOLDER F ")
				.append("where E.FOLDER_ID = F.FOLDER_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and F.FOLDER_TYPE = 'C' ")
				.toString();

			// The first statement and result set are closed before stmt and rset are reassigned,
			// so both queries share the connection in turn.
			stmt = con.prepareStatement( query );
			i = 1;

			stmt.setInt(i++, accountID);

			rset = stmt.executeQuery();

			if( rset.next() ) {
				// sum() over no rows is SQL NULL, which getLong reads as 0, so an empty account
				// reports size 0.
				stats.setSize(rset.getLong(1));
			}

			rset.close();
			stmt.close();

			// contacts are always counted as viewed
			stats.setNumNotViewed(0);
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readAllStats() ." + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return( stats );
	}

	/**
	 * Loads every element in the account's 'C' folders with its data and groups, then sorts the
	 * list by last name.
	 */
	public static ArrayList readAll(int accountID)	throws SQLException {
		ArrayList al = new ArrayList();
		Connection con = null;
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			query = new StringBuffer()
				.append("select ")
				.append(	" E.ELEMENT_ID, ")
				.append(	" E.FOLDER_ID, ")
				.append(	" E.ELEMENT_TYPE_ID, ")
				.append(	" E.ACCOUNT_ID, ")
				.append(	" E.NAME, ")
				.append(	" E.ELEMENT_SIZE, ")
				.append(	" E.ELEMENT_DATE, ")
				.append(	" E.SENDER, ")
				.append(	" E.HAS_READ, ")
				.append(	" E.HAS_ATTACHMENTS, ")
				.append(	" E.ERROR_MSG, ")
				.append(	" E.SHARED, ")
				.append(	" E.SHARED_PASSWORD, ")
				.append(	" E.READ_ONLY ")
				.append(", ")
				.append("ELEMENT_DATA ")
				.append(" from ELEMENT E, FOLDER F ")
				.append("where E.FOLDER_ID = F.FOLDER_ID ")
				.append("  and E.ACCOUNT_ID = ? ")
				.append("  and F.FOLDER_TYPE = 'C' ")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);

			ResultSet rset = stmt.executeQuery();

			while( rset.next() ) {
				Contact c = new Contact();
				c.setElementID(rset.getInt(1));
				c.setFolderID(rset.getInt(2));
				c.setElementType(ElementType.read(rset.getInt(3)));
				c.setAccountID(rset.getInt(4));
				c.setName(rset.getString(5));
				c.setElementSize(rset.getLong(6));
				c.setElementDate(rset.getTimestamp(7));
				c.setSender(rset.getString(8));
				c.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				c.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				c.setErrorMsg(rset.getString(11));
				c.setShare(StrLib.stringToBoolean(rset.getString(12)));
				c.setSharePassword(rset.getString(13));
				c.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
				// ELEMENT_DATA is decoded with the platform default charset, the same one insert
				// and update use in getBytes(). A NULL column makes new String(null) throw
				// NullPointerException, which escapes the SQLException handler.
				c.setElementData(new String(rset.getBytes(15)));

				c.setGroups(ElementGroup.readByElementID(c.getElementID()));

				al.add(c);
			}

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.readAll(int): " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

		// sort the contacts by last name
		Collections.sort(al);

		// The list was sorted in place above by compareTo. Each comparison parses both contacts'
		// element data, so sorting cost grows with data size as well as row count.
		return(al);
	}

	/**
	 * Reloads this object from the row whose ELEMENT_ID equals its current element ID, so
	 * setElementID must be called first. If no row matches, every field keeps its previous value
	 * and no error is raised.
	 */
	public void read() throws SQLException {
		Connection con = null;
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			query = new StringBuffer()
				.append("select ")
				.append(	" ELEMENT_ID, ")
				.append(	" FOLDER_ID, ")
				.append(	" ELEMENT_TYPE_ID, ")
				.append(	" ACCOUNT_ID, ")
				.append(	" NAME, ")
				.append(	" ELEMENT_SIZE, ")
				.append(	" ELEMENT_DATE, ")
				.append(	" SENDER, ")
				.append(	" HAS_READ, ")
				.append(	" HAS_ATTACHMENTS, ")
				.append(	" ERROR_MSG, ")
				.append(	" SHARED, ")
				.append(	" SHARED_PASSWORD, ")
				.append(	" READ_ONLY ")
				.append(", ")
				.append("ELEMENT_DATA ")
				.append(" from ELEMENT where ELEMENT_ID = ?")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, getElementID());

			ResultSet rset = stmt.executeQuery();

			if( rset.next() ) {
				setElementID(rset.getInt(1));
				setFolderID(rset.getInt(2));
				setElementType(ElementType.read(rset.getInt(3)));
				setAccountID(rset.getInt(4));
				setName(rset.getString(5));
				setElementSize(rset.getLong(6));
				setElementDate(rset.getTimestamp(7));
				setSender(rset.getString(8));
				setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				setErrorMsg(rset.getString(11));
				setShare(StrLib.stringToBoolean(rset.getString(12)));
				setSharePassword(rset.getString(13));
				setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
				setElementData(new String(rset.getBytes(15)));

				setGroups(ElementGroup.readByElementID(getElementID()));
			}
			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.read: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	// search the contact list and return the email address of the first person found
	// with the nickname provided, or the trimmed nickname if none is found
	public static String findByNickname(String nickname, int accountID) throws SQLException {
		// A null nickname returns null without touching the database.
		if( nickname == null )
			return( null );
		String newAddress = nickname.trim();

		Connection con = null;
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			query = new StringBuffer()
				.append("select E.SENDER from ELEMENT E, FOLDER F ")
				.append(" where E.FOLDER_ID = F.FOLDER_ID ")
				.append("   and F.FOLDER_TYPE = 'C' ")
				.append("   and E.ACCOUNT_ID = ? ")
				.append("   and LOWER(E.NAME) = ?")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);
			// The trimmed nickname is lower-cased and compared with LOWER(E.NAME), so " Bob "
			// looks up "bob". If nothing matches, "Bob" is returned unchanged.
			stmt.setString(i++, newAddress.toLowerCase());

			ResultSet rset = stmt.executeQuery();

			// Only the first row is used. With several contacts of the same name, which address
			// wins depends on the database's row order, since there is no ORDER BY.
			if( rset.next() ) {
				// found a match so return the address
				newAddress = rset.getString(1);
			} 

			rset.close();
			stmt.close();
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.findByNickname: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return( newAddress );
	}

	// get a single contact by email address
	public static Contact readByEmail(String email, int accountID) throws Exception {
		// Returns the contact whose SENDER matches email case-insensitively after trimming, with
		// its data and groups, or null. A null email returns null at once.
		Contact contact = null;

		if( email == null )
			return( contact );

		// The cache key is the email exactly as passed, then "-" and the account ID. A null from
		// the cache counts as a miss and leads to a query.
		contact = (Contact)CacheManager.get("contact", email + "-" + accountID);
		if( contact != null )
			return( contact );

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String newAddress = email.trim();
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			// Unlike emailIsInContacts, this query has no FOLDER join, so it can match an element
			// of the account in any folder type.
			query = new StringBuffer()
				.append("select ")
				.append(	" ELEMENT_ID, ")
				.append(	" FOLDER_ID, ")
				.append(	" ELEMENT_TYPE_ID, ")
				.append(	" ACCOUNT_ID, ")
				.append(	" NAME, ")
				.append(	" ELEMENT_SIZE, ")
				.append(	" ELEMENT_DATE, ")
				.append(	" SENDER, ")
				.append(	" HAS_READ, ")
				.append(	" HAS_ATTACHMENTS, ")
				.append(	" ERROR_MSG, ")
				.append(	" SHARED, ")
				.append(	" SHARED_PASSWORD, ")
				.append(	" READ_ONLY ")
				.append(", ")
				.append("ELEMENT_DATA ")
				.append(" from ELEMENT ")
				.append(" where ACCOUNT_ID = ? ")
				.append("   and LOWER(SENDER) = ?")
				.toString();

			stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);
			stmt.setString(i++, newAddress.toLowerCase());

			rset = stmt.executeQuery();

			if( rset.next() ) {
				contact = new Contact();
				contact.setElementID(rset.getInt(1));
				contact.setFolderID(rset.getInt(2));
				contact.setElementType(ElementType.read(rset.getInt(3)));
				contact.setAccountID(rset.getInt(4));
				contact.setName(rset.getString(5));
				contact.setElementSize(rset.getLong(6));
				contact.setElementDate(rset.getTimestamp(7));
				contact.setSender(rset.getString(8));
				contact.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				contact.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				contact.setErrorMsg(rset.getString(11));
				contact.setShare(StrLib.stringToBoolean(rset.getString(12)));
				contact.setSharePassword(rset.getString(13));
				contact.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
				contact.setElementData(new String(rset.getBytes(15)));

				// get the list of groups that the contact is a member of
				contact.setGroups(ElementGroup.readByElementID(contact.getElementID()));
			} 
			// The result is stored even when no row matched, in which case the stored value is
			// null.
			CacheManager.addObject("contact", email + "-" + accountID, contact);
		}
		catch( Exception e ) {
			// Every failure, including SQLException and runtime exceptions, is rethrown as a plain
			// Exception that carries only the message.
			throw( new Exception("Error in Contact.readByEmail: " + e.getMessage()));
		}
		finally {
			// Result set and statement are closed here so they are released on the error path too,
			// before the connection is freed.
			if( rset != null )
				rset.close();
			if( stmt != null )
				stmt.close();

			ServiceManager.DBConnManager.freeConnection(con);
		}

		return( contact );
	}

	// check whether the email address belongs to one of the account's contacts
	public static boolean emailIsInContacts(String email, int accountID) throws Exception {
		// True when at least one element in the account's 'C' folders has this SENDER, compared
		// case-insensitively after trimming. A null email returns false.
		boolean inContacts = false;

		if( email == null )
			return( inContacts );

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String newAddress = email.trim();
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			// A count is used because only whether a match exists matters, not which row matched.
			query = new StringBuffer()
				.append("select count(*) from ELEMENT E, FOLDER F ")
				.append(" where E.FOLDER_ID = F.FOLDER_ID ")
				.append("   and F.FOLDER_TYPE = 'C' ")
				.append("   and E.ACCOUNT_ID = ? ")
				.append("   and LOWER(E.SENDER) = ?")
				.toString();

			stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, accountID);
			stmt.setString(i++, newAddress.toLowerCase());

			rset = stmt.executeQuery();

			if( rset.next() ) {
				int count = rset.getInt(1);
				if( count > 0 ) {
					inContacts = true;
				}
			} 
		}
		catch( Exception e ) {
			throw( new Exception("Error in Contact.emailIsInContacts: " + e.getMessage()));
		}
		finally {
			if( rset != null )
				rset.close();
			if( stmt != null )
				stmt.close();

			ServiceManager.DBConnManager.freeConnection(con);
		}

		return( inContacts );
	}

	/**
	 * Writes this object as a new ELEMENT row with elementData as its content, after assigning a
	 * fresh element ID. elementData and the element date must be non-null, or getBytes() or
	 * getTime() throws.
	 */
	public void insert(String elementData) throws Exception {
		Connection con = null;
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			// The next ELEMENT_ID value is drawn on the same connection and narrowed to int with
			// intValue(). The new ID is stored on this object before the insert, so callers can
			// read it back afterwards.
			setElementID((new Long(Sequence.getSequence(con, "ELEMENT_ID"))).intValue());

			query = new StringBuffer()
				.append("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ")
				.append(	" ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) ")
				.append("         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, getElementID());
			stmt.setInt(i++, getFolderID());
			// A missing element type is written as SQL NULL instead of calling getElementTypeID()
			// on null.
			if( getElementType() == null )
				stmt.setNull(i++, Types.INTEGER);
			else
				stmt.setInt(i++, getElementType().getElementTypeID());
			stmt.setInt(i++, getAccountID());
			stmt.setString(i++, getName());

			// The text is stored as bytes in the platform default charset. The readers decode it
			// with new String(bytes), which uses the same charset.
			byte byteArray[] = elementData.getBytes();
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
			// Each setter advances i, so the order of these calls must follow the column list in
			// the insert text exactly.
			stmt.setBinaryStream(i++, inStream, byteArray.length);

			stmt.setLong(i++, getElementSize());
			stmt.setTimestamp(i++, new Timestamp(getElementDate().getTime()));
			stmt.setString(i++, getSender());
			stmt.setString(i++, StrLib.booleanToString(getHasRead()));
			stmt.setString(i++, StrLib.booleanToString(getHasAttachments()));
			// A null error message or share password is bound explicitly as a VARCHAR NULL.
			if( getErrorMsg() == null )
				stmt.setNull(i++, Types.VARCHAR);
			else
				stmt.setString(i++, getErrorMsg());
			stmt.setString(i++, StrLib.booleanToString(getShare()));
			if( getSharePassword() == null )
				stmt.setNull(i++, Types.VARCHAR);
			else
				stmt.setString(i++, getSharePassword());
			stmt.setString(i++, StrLib.booleanToString(getReadOnly()));

			// The cache entry is dropped only after the row is written. The key is built like
			// readByEmail's, sender then "-" then account ID, so it matches entries cached under
			// exactly this sender string.
			stmt.executeUpdate();
			stmt.close();

			// remove any cached copy
			CacheManager.remove("contact", getSender() + "-" + getAccountID());
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.insert: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Rewrites every column of the row whose ELEMENT_ID equals this object's ID, including the
	 * data from elementData. If no row has that ID, nothing is changed and no error is raised.
	 * elementData and the element date must be non-null.
	 */
	public void update(String elementData) throws Exception {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();

			if( con == null )
				throw new SQLException("Connection not available");

			String query = 
				"update ELEMENT set " +
				"FOLDER_ID    = ?, " +
				"ELEMENT_TYPE_ID = ?, " +
				"ACCOUNT_ID   = ?, " +
				"NAME         = ?, " +
				"ELEMENT_DATA = ?, " +
				"ELEMENT_SIZE         = ?, " +
				"ELEMENT_DATE = ?, " +
				"SENDER         = ?, " +
				"HAS_READ     = ?, " +
				"HAS_ATTACHMENTS = ?, " +
				"ERROR_MSG    = ?, " +
				"SHARED = ?, " +
				"SHARED_PASSWORD = ?, " +
				"READ_ONLY = ? " +
				" where ELEMENT_ID = ? ";

			PreparedStatement stmt = con.prepareStatement( query );
			int i = 1;

			stmt.setInt(i++, getFolderID());

			if( getElementType() == null )
				stmt.setNull(i++, Types.INTEGER);
			else
				stmt.setInt(i++, getElementType().getElementTypeID());

			stmt.setInt(i++, getAccountID());
			stmt.setString(i++, getName());

			// The same default-charset encoding is used as in insert, so read() decodes updated
			// data the same way.
			byte byteArray[] = elementData.getBytes();
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
			stmt.setBinaryStream(i++, inStream, byteArray.length);

			stmt.setLong(i++, getElementSize());
			stmt.setTimestamp(i++, new Timestamp(getElementDate().getTime()));
			stmt.setString(i++, getSender());
			stmt.setString(i++, StrLib.booleanToString(getHasRead()));
			stmt.setString(i++, StrLib.booleanToString(getHasAttachments()));
			stmt.setString(i++, getErrorMsg());
			stmt.setString(i++, StrLib.booleanToString(getShare()));
			if( getSharePassword() == null )
				stmt.setNull(i++, Types.VARCHAR);
			else
				stmt.setString(i++, getSharePassword());
			stmt.setString(i++, StrLib.booleanToString(getReadOnly()));

			// The element ID binds the final placeholder, the one in the WHERE clause. The setters
			// above must stay in the same order as the SET list.
			stmt.setInt(i++, getElementID());

			stmt.executeUpdate();
			stmt.close();

			// remove any cached copy
			CacheManager.remove("contact", getSender() + "-" + getAccountID());
		}
		catch( SQLException e ) {
			throw( new SQLException("SQL Error in Contact.update: " + e.getMessage()));
		}
		finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Parses the element data into a map of field names to values, and returns an empty map when
	 * the data is null. For "FIRST_NAME=Ann^LAST_NAME=^NOTES=a\r\nb", the map holds
	 * FIRST_NAME=Ann, LAST_NAME=null and NOTES=ab.
	 */
	public HashMap splitData() {
		// name=value pairs are separated by ^
		String name = null;
		String valu = null;

		HashMap hm = new HashMap();

		if( getElementData() != null ) {
			// StringTokenizer skips empty tokens, so "^^" or a leading or trailing '^' adds no
			// entry.
			StringTokenizer tokenizer = new StringTokenizer( getElementData(), "^" );

			while( tokenizer.hasMoreTokens() ) {
				String token = tokenizer.nextToken();

				// split on the first =
				int indx = token.indexOf("=");

				// Every token must contain '='. Without one, indexOf gives -1 and substring(0, -1)
				// throws StringIndexOutOfBoundsException. Because only the first '=' splits, a
				// value may itself contain '='.
				name = token.substring( 0, indx );
				valu = token.substring( indx + 1 );

				// strip off all carriage returns and line feeds from notes
				if( name.equals("NOTES") ) {
					valu = StrLib.strip(StrLib.strip(valu, "\r"), "\n");
				}

				// An empty value is stored as null, so callers see no difference between an empty
				// field and a missing one.
				if( valu != null && valu.length() == 0 )
					valu = null;

				// A name that appears twice keeps its last value, since put replaces the earlier
				// one.
				hm.put(name, valu);
			}
		}
		return( hm );
	}

	// sort by last name only, for use by Collections.sort
	public int compareTo(Object o) {
		// Compares case-insensitively and returns -1 when c's last name sorts after this one,
		// which gives an ascending order, 0 for equal names and 1 otherwise.
		Contact c = (Contact)o;

		// Each call re-parses both contacts' element data. A contact with null data yields an
		// empty map and so a null last name.
		String lastName1 = (String)c.splitData().get("LAST_NAME");
		String lastName2 = (String)this.splitData().get("LAST_NAME");
		// A missing or empty last name becomes "", which compares lower than any non-empty name,
		// so such contacts sort first.
		if( lastName1 == null ) lastName1 = "";
		if( lastName2 == null ) lastName2 = "";

		if( lastName1.compareToIgnoreCase( lastName2 ) > 0 )
			return -1;
		else if( lastName1.compareToIgnoreCase( lastName2 ) == 0 )
			return 0;
		else 
			return 1;

	}
}
