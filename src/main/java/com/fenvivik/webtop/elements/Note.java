/*
 * Loads and stores Note rows of the ELEMENT table through JDBC, mapping each column to setters and
 * getters that Note inherits. Every method borrows a connection from ServiceManager.DBConnManager
 * and hands it back in a finally block. Each one also rethrows any SQLException as a new one whose
 * message names the method. The readers fill new Note objects (or this one, in read) from the same
 * fourteen leading columns, and three of them also decode ELEMENT_DATA as text. insert and update
 * take the note body as a separate String and write it as bytes, with insert drawing the
 * ELEMENT_ID that update later uses as its key.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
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

//==============================================================================
//Class representing each Note in the Notes module.
//==============================================================================
public class Note extends TopElement implements Element
{
	
	/**
	 * All rows come from one query read through a scrollable cursor. The method jumps straight to
	 * the page's first row, and later to the last row to count the total, without copying skipped
	 * rows into the list. The page number is taken from pg.currentPage, and the returned Notes
	 * have no ELEMENT_DATA set.
	 */
	public ArrayList readByFolderID(int folderID, PagingData pg, String sortField, String sortDir, boolean onlyShared)
		throws SQLException
	//Reads the Note elements of a folder and returns one page of them.
	//The list is loaded starting at the paging control's displayNumFrom with at most
	//displayNumRows records.  Also, the displayNumFrom, displayNumTo, totalRows and
	//totalPages of the paging control are set to the actual values.
 	//==========================================================================================
	{
		Connection con = null;
		String query = new String();
		ArrayList al = new ArrayList();

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			// A missing pooled connection becomes an SQLException, so callers see the same
			// exception type as for a query failure; the finally block still runs with con still
			// null.
			if(con == null) { throw new SQLException("Connection not available"); }

			StringBuffer str =
			new StringBuffer()
				.append("select ")
				.append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, ")
				.append(" ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, ")
				.append(" SHARED, SHARED_PASSWORD, READ_ONLY ")
				.append("from ELEMENT where FOLDER_ID = ? ");

			// With onlyShared, both the page and the totals count only rows whose SHARED column is
			// 'Y'.
			if(onlyShared)
			{
				str.append(" and SHARED = 'Y' ");
			}

			//Only plain column names and asc/desc may go into the order by clause.
			if (sortField != null && !sortField.matches("[A-Za-z_][A-Za-z0-9_.]*"))
			{
				// A rejected field falls back to the NAME ordering below; for example "NAME desc"
				// fails the pattern because of the space.
				sortField = null;
			}
			if (sortDir == null || !sortDir.matches("(?i)asc|desc"))
			{
				// An empty direction leaves SQL's default ascending order; "DESC" passes because
				// the pattern ignores case.
				sortDir = "";
			}

			if (sortField == null)
			{
				query = str.append(" order by NAME").toString();
			}
			else
			{
				query = str.append(" order by ").append(sortField).append(" ").append(sortDir).toString();
			}

			// TYPE_SCROLL_INSENSITIVE is needed for the absolute and last calls below, which a
			// forward-only cursor would not support.
			PreparedStatement stmt = con.prepareStatement(query
															, ResultSet.TYPE_SCROLL_INSENSITIVE
															, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, folderID);
			ResultSet rset = stmt.executeQuery();
			
			//Deal with paging now.
			pg.setDisplayNumFrom(((pg.currentPage - 1) * pg.getDisplayNumRows()) + 1);
 			// The To bound is exclusive: with currentPage 3 and 10 rows per page, From is 21 and
 			// To is 31, so rows 21 through 30 are read.
 			pg.setDisplayNumTo(pg.getDisplayNumFrom() + pg.getDisplayNumRows());

			int i = pg.getDisplayNumFrom();
			
 			// absolute returns false when From lies past the last row, e.g. page 5 of 24 rows,
 			// which leaves the list empty.
 			if (rset.absolute(pg.getDisplayNumFrom()))
 			{
				while(i < pg.getDisplayNumTo())
				{
					Note e = new Note();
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
					i++;
					// The loop ends after a full page or at the last row, whichever comes first.
					if(!rset.next()) { break; }
				}
			}
			
			//Now, put actual numbers into the paging control
			pg.setDisplayNumTo(pg.getDisplayNumFrom() + al.size() - 1);
			// Before this, displayNumTo was reset to the last row actually shown: 24 rows at page
			// 3 gives 21 + 4 - 1 = 24, and an empty page gives From - 1. Moving to the last row
			// makes getRow the total count, which is 0 when nothing matched.
			rset.last();
			pg.setTotalRows(rset.getRow());
			// Integer division plus one for any remainder rounds up: 24 rows at 10 per page is 2
			// full pages plus 1, giving 3.
			pg.setTotalPages(pg.getTotalRows()/pg.getDisplayNumRows());
			if((pg.getTotalRows() % pg.getDisplayNumRows()) > 0)
			{
				pg.setTotalPages(pg.getTotalPages() + 1);
			}

			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			// Only the message survives the rewrap; the original exception's stack trace and SQL
			// state are not carried into the new one.
			throw new SQLException(new StringBuffer()
				.append("SQL Error in Note.readByFolderID: ")
				.append(e.getMessage())
				.toString());
		}
		finally
		{
			// Runs on success and failure alike, so the borrowed connection goes back to the
			// manager.
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return(al);
	}



	/**
	 * Loads the row whose ELEMENT_ID equals this object's current ID into this object itself. When
	 * no row matches, every field keeps its prior value and no error is raised.
	 */
	public void read()
	throws SQLException
	//Reads the entire Note record.
 	//===================================================================================
	{
		Connection con = null;
		String query = new String();

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if(con == null) { throw new SQLException("Connection not available"); }

			query =
			new StringBuffer()
				.append("select ")
				.append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, ")
				.append(" ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, ")
				.append(" SHARED, SHARED_PASSWORD, READ_ONLY ")
				.append(", ")
				.append("ELEMENT_DATA ")
				.append(" from ELEMENT where ELEMENT_ID = ?")
			.toString();
			
			PreparedStatement stmt = con.prepareStatement(query);
			stmt.setInt(1, this.getElementID());

			ResultSet rset = stmt.executeQuery();

			if(rset.next())
			{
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
				// ELEMENT_DATA is read as raw bytes and decoded with the platform default charset,
				// the same charset insert and update use to encode it.
				setElementData(new String(rset.getBytes(15)));
			}

			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException("SQL Error in Note.read: " + e.getMessage());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}


	/**
	 * Only rows with ELEMENT_TYPE_ID 0 are taken, newest ELEMENT_DATE first. Unlike
	 * readByFolderID, each Note carries its ELEMENT_DATA.
	 */
	public static ArrayList readRecentNotes(int accountID, int numToReturn)
	throws SQLException
	//Reads the most recent numToReturn notes for an accountID.
 	//===========================================================================
	{
		Connection con = null;
		String query = new String();
		ArrayList notes = new ArrayList();
		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if(con == null) { throw new SQLException("Connection not available"); }

			query =
			new StringBuffer()
				.append("select ")
				.append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, ")
				.append(" ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, ")
				.append(" SHARED, SHARED_PASSWORD, READ_ONLY ")
				.append(", ")
				.append("ELEMENT_DATA ")
				.append(" from ELEMENT where ACCOUNT_ID = ? ")
				.append(" and ELEMENT_TYPE_ID = 0 order by ELEMENT_DATE desc")
			.toString();

			PreparedStatement stmt = con.prepareStatement(query);
			stmt.setInt(1, accountID);
			ResultSet rset = stmt.executeQuery();

			// Stops at numToReturn notes or the end of the rows, whichever comes first, so a
			// numToReturn of 0 or less yields an empty list. With 7 matching rows and numToReturn
			// 5, the five newest are returned.
			for(int i = 0; i < numToReturn && rset.next(); i++)
			{
				Note note = new Note();
				note.setElementID(rset.getInt(1));
				note.setFolderID(rset.getInt(2));
				note.setElementType(ElementType.read(rset.getInt(3)));
				note.setAccountID(rset.getInt(4));
				note.setName(rset.getString(5));
				note.setElementSize(rset.getLong(6));
				note.setElementDate(rset.getTimestamp(7));
				note.setSender(rset.getString(8));
				note.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				note.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				note.setErrorMsg(rset.getString(11));
				note.setShare(StrLib.stringToBoolean(rset.getString(12)));
				note.setSharePassword(rset.getString(13));
				note.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
				note.setElementData(new String(rset.getBytes(15)));
				notes.add(note);
			}
			
			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer()
				.append("SQL Error in Note.readRecentNotes: ")
				.append(e.getMessage())
				.toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(notes);
	}
	


	/**
	 * Returns null when no row has that account and name. The query has no order by, so if several
	 * rows share the name, the database decides which one is returned.
	 */
	public static Note readByName(int accountID, String name)
	throws SQLException
	//Reads the entire Note record chosen by the name.
 	//===================================================================================
	{
		Connection con = null;
		String query = new String();
		Note note = null;

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if(con == null) { throw new SQLException("Connection not available"); }

			query =
			new StringBuffer()
				.append("select ")
				.append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, ")
				.append(" ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, ")
				.append(" SHARED, SHARED_PASSWORD, READ_ONLY ")
				.append(", ")
				.append("ELEMENT_DATA ")
				.append(" from ELEMENT where ACCOUNT_ID = ? and NAME = ?")
			.toString();
			
			PreparedStatement stmt = con.prepareStatement(query);
			stmt.setInt(1, accountID);
			stmt.setString(2, name);
			ResultSet rset = stmt.executeQuery();

			if(rset.next())
			{
				note = new Note();
				note.setElementID(rset.getInt(1));
				note.setFolderID(rset.getInt(2));
				note.setElementType(ElementType.read(rset.getInt(3)));
				note.setAccountID(rset.getInt(4));
				note.setName(rset.getString(5));
				note.setElementSize(rset.getLong(6));
				note.setElementDate(rset.getTimestamp(7));
				note.setSender(rset.getString(8));
				note.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
				note.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
				note.setErrorMsg(rset.getString(11));
				note.setShare(StrLib.stringToBoolean(rset.getString(12)));
				note.setSharePassword(rset.getString(13));
				note.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
				note.setElementData(new String(rset.getBytes(15)));
			}

			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException("SQL Error in Note.readByName: " + e.getMessage());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}

		return(note);
	}



	/**
	 * The note argument supplies ELEMENT_DATA, while ELEMENT_SIZE is written from the element's
	 * own field and is not derived from the note's length. The element date must be set, since its
	 * time is converted to a Timestamp.
	 */
	public void insert(String note)
	throws Exception
	//Inserts a new element into the Element data store.
 	//==========================================================================
	{
		Connection con = null;
		String query = new String();

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if(con == null) { throw new SQLException("Connection not available"); }

			// The new ID comes from the ELEMENT_ID sequence on the same connection and is stored
			// on this object before the insert runs. After a successful call, getElementID returns
			// the new row's key, which read and update then use; the ID stays set even if the
			// insert fails.
			setElementID(new Long(Sequence.getSequence(con, "ELEMENT_ID")).intValue());

			query =
			new StringBuffer()
				.append("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ")
				.append(" ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) ")
				.append("         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
			.toString();
			
			PreparedStatement stmt = con.prepareStatement(query);

			// Parameter indexes follow the column list in the insert text, so adding or reordering
			// a column means shifting every index after it.
			stmt.setInt(1, getElementID());
			stmt.setInt(2, getFolderID());
			if(getElementType() == null)
			{
				stmt.setNull(3, Types.INTEGER);
			}
			else
			{
				stmt.setInt(3, getElementType().getElementTypeID());
			}
			stmt.setInt(4, getAccountID());
			stmt.setString(5, getName());
			
			byte[] byteArray = note.getBytes();
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
			// The stream length passed must equal the byte count, which is why the encoded array
			// is kept and measured here.
			stmt.setBinaryStream(6, inStream, byteArray.length);
			stmt.setLong(7, getElementSize());
			stmt.setTimestamp(8, new Timestamp(getElementDate().getTime()));
			stmt.setString(9, getSender());
			stmt.setString(10, StrLib.booleanToString(getHasRead()));
			stmt.setString(11, StrLib.booleanToString(getHasAttachments()));

			// A null error message and a null share password are written as SQL NULL through
			// setNull with VARCHAR.
			if(getErrorMsg() == null)
			{
				stmt.setNull(12, Types.VARCHAR);
			}
			else
			{
				stmt.setString(12, getErrorMsg());
			}
			
			stmt.setString(13, StrLib.booleanToString(getShare()));
			
			if(getSharePassword() == null)
			{
				stmt.setNull(14, Types.VARCHAR);
			}
			else
			{
				stmt.setString(14, getSharePassword());
			}
			
			stmt.setString(15, StrLib.booleanToString(getReadOnly()));

			stmt.executeUpdate();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer()
				.append("SQL Error in Note.insert: ")
				.append(e.getMessage())
				.toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	

	/**
	 * Overwrites every column of the row whose ELEMENT_ID is this object's ID, including
	 * ELEMENT_DATA from the note argument. If no row has that ID, zero rows change and no error is
	 * raised.
	 */
	public void update(String note)
	throws Exception
	//Updates an Element in the Element data store.
 	//=======================================================
	{
		Connection con = null;

		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if(con == null) { throw new SQLException("Connection not available"); }

			String query = "update ELEMENT set FOLDER_ID    = ?, "
			+ "                   ELEMENT_TYPE_ID = ?, "
			+ "                   ACCOUNT_ID   = ?, "
			+ "                   NAME         = ?, "
			+ "                   ELEMENT_DATA = ?, "
			+ "                   ELEMENT_SIZE         = ?, "
			+ "                   ELEMENT_DATE = ?, "
			+ "                   SENDER         = ?, "
			+ "                   HAS_READ     = ?, "
			+ "                   HAS_ATTACHMENTS = ?, "
			+	" 								ERROR_MSG    = ?, "
			+	"								SHARED = ?, "
			+	"								SHARED_PASSWORD = ?, "
			+	"								READ_ONLY = ?"
			+" where ELEMENT_ID = ? ";

			PreparedStatement stmt = con.prepareStatement(query);

			stmt.setInt(1, getFolderID());
			
			// A null element type is stored as SQL NULL, as in insert.
			if(getElementType() == null)
			{
				stmt.setNull(2, Types.INTEGER);
			}
			else
			{
				stmt.setInt(2, getElementType().getElementTypeID());
			}
			
			stmt.setInt(3, getAccountID());
			stmt.setString(4, getName());
			
			byte[] byteArray = note.getBytes();
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
			stmt.setBinaryStream(5, inStream, byteArray.length);

			stmt.setLong(6, getElementSize());
			stmt.setTimestamp(7, new Timestamp(getElementDate().getTime()));
			stmt.setString(8, getSender());
			stmt.setString(9, StrLib.booleanToString(getHasRead()));
			stmt.setString(10, StrLib.booleanToString(getHasAttachments()));
			stmt.setString(11, getErrorMsg());

			stmt.setString(12, StrLib.booleanToString(getShare()));
			
			if(getSharePassword() == null)
			{
				stmt.setNull(13, Types.VARCHAR);
			}
			else
			{
				stmt.setString(13, getSharePassword());
			}

			stmt.setString(14, StrLib.booleanToString(getReadOnly()));
			
			// Parameter 15 binds the where clause, so this update never changes the ID itself.
			stmt.setInt(15, getElementID());

			stmt.executeUpdate();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException("SQL Error in Note.update: " + e.getMessage());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}

	}

	
}
