/*
 * Abstract base for one stored element: its fields mirror a row of the ELEMENT table, and its
 * methods move that row between object and database over JDBC connections borrowed from
 * ServiceManager.DBConnManager. Reads fill the summary fields by column position in columnList
 * order; insert and update also write a file's bytes as ELEMENT_DATA, while summaryUpdate writes
 * everything except the data. The data itself is copied out separately, in blocks of
 * READ_BLOCK_ELEMENT_SIZE, from the local table or over HTTP from a SharedServer. Every query
 * except insert and deleteByFolderID is keyed on elementID, so callers set it before reading,
 * streaming, updating or deleting; insert assigns it from a sequence. share persists the summary
 * and then marks the containing folder and each of its ancestors shared and read-only.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.ByteConverter;
import com.voightlib.utility.PagingData;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.SharedServer;
import com.fenvivik.webtop.utility.Sequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

public abstract class TopElement implements java.io.Serializable {
	/**
	 * Block size for both streaming loops: 50 * 1024 = 51200 bytes. A read may return fewer bytes
	 * than this, so a 120000-byte payload takes at least three writes (for example 51200, 51200
	 * and 17600).
	 */
	protected final static int READ_BLOCK_ELEMENT_SIZE = 50 * 1024;

	/**
	 * The three IDs start at -1 until they are set or read; insert overwrites elementID with a
	 * freshly drawn sequence value.
	 */
	protected int         elementID = -1;
	protected int         folderID = -1;
	protected int         accountID = -1;
	protected String      name;
	protected ElementType elementType;
	protected long        elementSize = 0;
	protected Date        elementDate;
	protected String      sender;
	protected boolean     hasRead;
	protected boolean     hasAttachments;
	protected String      errorMsg;
	protected boolean     share;
	protected String      sharePassword;
	protected boolean     readOnly;
	protected String      elementData;
	protected String      sharingCode;

	/**
	 * Filled lazily by getFolder and kept afterwards; setFolderID leaves it unchanged.
	 */
	protected Folder 	  folder = null;

	/**
	 * read and readShared fetch results by index 1 to 14 in exactly this column order, so
	 * reordering or adding columns here means changing those index reads too.
	 */
	public static final String columnList = " ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME,  ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG,   SHARED, SHARED_PASSWORD, READ_ONLY ";
	/**
	 * The same 14 columns in the same order, each prefixed with the alias E, for queries that join
	 * ELEMENT to other tables under that alias.
	 */
	public static final String joinColumnList = " E.ELEMENT_ID, E.FOLDER_ID, E.ELEMENT_TYPE_ID, E.ACCOUNT_ID, E.NAME,  E.ELEMENT_SIZE, E.ELEMENT_DATE, E.SENDER, E.HAS_READ, E.HAS_ATTACHMENTS, E.ERROR_MSG,  E.SHARED, E.SHARED_PASSWORD, E.READ_ONLY ";

	public void setElementID(int elementID) {
		this.elementID = elementID;
	}

	public void setFolderID(int folderID) {
		this.folderID = folderID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setElementType(ElementType elementType) {
		this.elementType = elementType;
	}

	public void setElementSize(long elementSize) {
		this.elementSize = elementSize;
	}

	public void setElementDate(Date elementDate) {
		this.elementDate = elementDate;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public void setSharePassword(String sharePassword) {
		this.sharePassword = sharePassword;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setElementData(String elementData) {
		this.elementData = elementData;
	}

	public void setSharingCode(String sharingCode) {
		this.sharingCode = sharingCode;
	}

	public int getElementID() {
		return(this.elementID);
	}

	public int getFolderID() {
		return(this.folderID);
	}

	public int getAccountID() {
		return(this.accountID);
	}

	public String getName() {
		return(this.name);
	}

	public ElementType getElementType() {
		return(this.elementType);
	}

	public long getElementSize() {
		return(this.elementSize);
	}

	public Date getElementDate() {
		return(this.elementDate);
	}

	public String getSender() {
		return(this.sender);
	}

	public boolean getHasRead() {
		return(this.hasRead);
	}

	public boolean getHasAttachments() {
		return(this.hasAttachments);
	}

	public String getErrorMsg() {
		return(this.errorMsg);
	}

	public boolean getShare() {
		return(this.share);
	}

	public String getSharePassword() {
		return(this.sharePassword);
	}

	public boolean getReadOnly() {
		return(this.readOnly);
	}

	public String getElementData() {
		return(this.elementData);
	}

	public String getSharingCode() {
		return(this.sharingCode);
	}

	/**
	 * Base defaults of no receiver, not replied to and not forwarded; the methods are not final,
	 * so a subclass can return its own values.
	 */
	public String getReceiver() {
		return(null);
	}

	public boolean getRepliedTo() {
		return(false);
	}

	public boolean getForwarded() {
		return(false);
	}

	/**
	 * Derived from elementSize, the stored summary value, not from the length of the stored data.
	 */
	public String getElementSizeFormatted() {
		return(ByteConverter.numToBytes(getElementSize()));
	}

	public Folder getFolder() throws SQLException {
		// Only the first call hits the database; later calls return the cached Folder for
		// whichever folderID was current at that first call.
		if (this.folder == null) {
			this.folder = Folder.read(this.folderID);
		}
		return folder;
	}
	
	public Account getAccount() throws SQLException {
		// Not cached: every call runs a fresh Account.read.
		return(Account.read(this.accountID));
	}

	/**
	 * read does not read the element data
	 */
	public void read() throws SQLException {
		// Loads the summary columns of the row matching elementID; elementData is left as it is.
		// If no row matches, no exception is raised and every field keeps its previous value.
		Connection con = null;
		String query = new String();
	
		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			query = new StringBuffer().append("select ")
			                          .append(columnList)
			                          .append(" from ELEMENT where ELEMENT_ID = ?")
			                          .toString();

			PreparedStatement stmt = con.prepareStatement(query);

			//pos 1: in where: ElementID
			stmt.setInt(1, this.getElementID());

			ResultSet rset = stmt.executeQuery();

			// At most one row is expected because the lookup is by ELEMENT_ID; flag columns are
			// turned into booleans by StrLib.stringToBoolean.
			if (rset.next() ){
				//pos 1:
				this.setElementID(rset.getInt(1));

				//pos 2:
				this.setFolderID(rset.getInt(2));

				//pos 3:
				this.setElementType(ElementType.read(rset.getInt(3)));

				//pos 4:
				this.setAccountID(rset.getInt(4));

				//pos 5:
				this.setName(rset.getString(5));

				//pos 6:
				this.setElementSize(rset.getLong(6));

				//pos 7:
				this.setElementDate(rset.getTimestamp(7));

				//pos 8:
				this.setSender(rset.getString(8));

				//pos 9:
				this.setHasRead(StrLib.stringToBoolean(rset.getString(9)));

				//pos 10:
				this.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));

				//pos 11:
				this.setErrorMsg(rset.getString(11));

				//pos 12:
				this.setShare(StrLib.stringToBoolean(rset.getString(12)));

				//pos 13:
				this.setSharePassword(rset.getString(13));

				//pos 14:
				this.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

			}
			rset.close();
			stmt.close();

		} catch(SQLException e) {
			// Only the message is kept, prefixed with the method name; the original exception is
			// not attached as the cause.
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.read: ")
				.append(e.getMessage())
				.toString());
		} finally {
			// Runs on both success and failure, so the borrowed connection is handed back even
			// after an error.
			ServiceManager.DBConnManager.freeConnection(con);
		}

	}

	/**
	 * reads an element which was marked as shared
	 *
	 * @param withData true if the element data should be read as well; if false,
	 *     only the summary information is read.
	 */
	public void readShared(boolean withData) throws SQLException {
		// Same as read, but the SHARED = 'Y' condition makes an element that is not shared look
		// exactly like a missing one: no row, no exception, and fields left unchanged.
		Connection con = null;
		String query = null;
	
		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			// With data requested, ELEMENT_DATA becomes a 15th result column after the 14 from
			// columnList.
			if (withData) {
				//only read elements that are explicitly labelled as shared
				query = new StringBuffer().append("select ")
			                                  .append(columnList)
			                                  .append(", ELEMENT_DATA ")
			                                  .append(" from ELEMENT where ELEMENT_ID = ? and SHARED = 'Y'")
			                                  .toString();
			}
			else {
				query = new StringBuffer().append("select ")
			                                  .append(columnList)
			                                  .append(" from ELEMENT where ELEMENT_ID = ? and SHARED = 'Y'")
			                                  .toString();
			}
			PreparedStatement stmt = con.prepareStatement(query);

			//pos 1: in where: ElementID
			stmt.setInt(1, this.getElementID());

			ResultSet rset = stmt.executeQuery();

			if (rset.next() ){
				//pos 1:
				this.setElementID(rset.getInt(1));

				//pos 2:
				this.setFolderID(rset.getInt(2));

				//pos 3:
				this.setElementType(ElementType.read(rset.getInt(3)));

				//pos 4:
				this.setAccountID(rset.getInt(4));

				//pos 5:
				this.setName(rset.getString(5));

				//pos 6:
				this.setElementSize(rset.getLong(6));

				//pos 7:
				this.setElementDate(rset.getTimestamp(7));

				//pos 8:
				this.setSender(rset.getString(8));

				//pos 9:
				this.setHasRead(StrLib.stringToBoolean(rset.getString(9)));

				//pos 10:
				this.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));

				//pos 11:
				this.setErrorMsg(rset.getString(11));

				//pos 12:
				this.setShare(StrLib.stringToBoolean(rset.getString(12)));

				//pos 13:
				this.setSharePassword(rset.getString(13));

				//pos 14:
				this.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

				// The bytes are turned into text with the platform default charset, because new
				// String(byte[]) is used without naming one.
				if (withData) {
					//pos 15:
					this.setElementData(new String(rset.getBytes(15)));
				}
			}
			rset.close();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.readShared: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

	}

	/**
	 * streamElementData streams the element data directly into the specified
	 *	outputstream in READ_BLOCK_ELEMENT_SIZE bytes per block.
	 */
	public void streamElementData(OutputStream out) throws SQLException, IOException {
		// Copies ELEMENT_DATA of the row matching elementID into out without flushing or closing
		// it, so the caller still owns the stream. If no row matches, nothing is written.
		Connection con = null;
		String query = new String();
	
		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			query = "select ELEMENT_DATA from ELEMENT where ELEMENT_ID = ?";

			PreparedStatement stmt = con.prepareStatement(query);

			//pos 1: in where: ElementID
			stmt.setInt(1, this.getElementID());

			ResultSet rset = stmt.executeQuery();

			if (rset.next() ){

				// The binary stream is consumed before rset and stmt are closed, since it is tied
				// to the open result set.
				InputStream elementData = rset.getBinaryStream(1);
				
				byte[] b = new byte[READ_BLOCK_ELEMENT_SIZE];
				int numBytes;

				//now write the file
				while ((numBytes = elementData.read(b, 0, READ_BLOCK_ELEMENT_SIZE)) != -1) {
					out.write(b, 0, numBytes);
				}
			}
			rset.close();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in streamElementData: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

	}

	/**
	 * streamSharedElementData streams the shared element data directly from network
	 *	into the specified outputstream in READ_BLOCK_ELEMENT_SIZE bytes per block.
	 */
	public void streamSharedElementData(SharedServer server, OutputStream out) throws Exception {
		
		// The URL is built as hostname, a colon, the port, then the servlet path with sharingCode
		// appended as is. getHostname must already include the protocol, since java.net.URL
		// rejects a string without one.
		String urlString = new StringBuffer(server.getHostname())
			  .append(":")
			  .append(server.getPort())
			  .append("/servlet/Webtop?PG=VIEW_FILE&SHARED_KEY=")
			  .append(this.getSharingCode())
			  .toString();

		URL url = new URL(urlString);
		// No database connection is used here; any network or I/O exception reaches the caller
		// unwrapped.
		InputStream inStream = url.openStream();

		byte[] b = new byte[READ_BLOCK_ELEMENT_SIZE];
		int numBytes;

		//now write the file
		while ((numBytes = inStream.read(b, 0, READ_BLOCK_ELEMENT_SIZE)) != -1) {
			out.write(b, 0, numBytes);
		}

		//close the Stream
		inStream.close();
	}

	/**
	 * Inserts a new row from the current fields with the file's contents as ELEMENT_DATA, after
	 * first replacing elementID with the next ELEMENT_ID sequence value drawn on the same
	 * connection.
	 */
	public void insert(File file) throws Exception {
		Connection con = null;
		String query = new String();

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			// sequence number
			this.setElementID(new Long(Sequence.getSequence(con, "ELEMENT_ID")).intValue());

			query = new StringBuffer()
				.append("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ")
				.append(" ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) ")
				.append("         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();

			PreparedStatement stmt = con.prepareStatement(query);

			// pos 1-2: the values to insert:
			stmt.setInt(1, getElementID());
			stmt.setInt(2, getFolderID());

			// A missing ElementType is stored as SQL NULL rather than dereferenced.
			if (getElementType() == null)
				stmt.setNull(3, Types.INTEGER);
			else    
				stmt.setInt(3, getElementType().getElementTypeID());
		
			stmt.setInt(4, getAccountID());
			stmt.setString(5, getName());

			FileInputStream fileStream = new FileInputStream(file);

			// The driver reads the file while the statement executes, so fileStream is closed only
			// after executeUpdate. The length is cast to int, which limits files to
			// Integer.MAX_VALUE bytes.
			stmt.setBinaryStream(6, fileStream, (int)file.length());	

			// ELEMENT_SIZE comes from the elementSize field, independent of file.length, so the
			// caller keeps the two consistent.
			stmt.setLong(7, this.getElementSize());
			// elementDate must be set before calling, since getTime is called on it directly.
			stmt.setTimestamp(8, new Timestamp(this.getElementDate().getTime()));
			stmt.setString(9, this.getSender());
			stmt.setString(10, StrLib.booleanToString(this.getHasRead()));
			stmt.setString(11, StrLib.booleanToString(this.getHasAttachments()));

			// errorMsg and sharePassword become typed VARCHAR nulls when unset.
			if (getErrorMsg() == null)
				stmt.setNull(12, Types.VARCHAR);
			else
				stmt.setString(12, this.getErrorMsg());

			stmt.setString(13, StrLib.booleanToString(this.getShare()));

			if (getSharePassword() == null)
				stmt.setNull(14, Types.VARCHAR);
			else
				stmt.setString(14, this.getSharePassword());

			stmt.setString(15, StrLib.booleanToString(this.getReadOnly()));

			stmt.executeUpdate();
			stmt.close();

			fileStream.close();

		} catch(SQLException e) {
			// The message prefix reads "add" although the method is insert.
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.add: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}

	}

	/**
	 * Borrows a pooled connection, delegates to update(Connection, File), and frees the connection
	 * in finally.
	 */
	public void update(File file) throws Exception {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			update(con, file);

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.update: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * includes update of elementData
	 */
	public void update(Connection con, File file) throws Exception {
		// Uses the caller's connection and never frees it, so this overload can run inside the
		// caller's own unit of work with that connection. It rewrites all columns, including
		// ELEMENT_DATA from file.
		String query = new String();

		try {

			// The SET order fixes the parameter positions below: 14 values, then ELEMENT_ID at
			// position 15 for the WHERE clause.
			query = "update ELEMENT set "
				+ "FOLDER_ID    = ?,                    "
				+ "ELEMENT_TYPE_ID = ?,                    "
				+ "ACCOUNT_ID   = ?,                    "
				+ "NAME         = ?,                    "
				+ "ELEMENT_DATA = ?,                    "
				+ "ELEMENT_SIZE         = ?,                    "
				+ "ELEMENT_DATE = ?,                    "
				+ "SENDER         = ?,                    "
				+ "HAS_READ     = ?,                    "
				+ "HAS_ATTACHMENTS = ?,                    "
				+ "ERROR_MSG    = ?,                    "
				+ "SHARED = ?,                    "
				+ "SHARED_PASSWORD = ?,                    "
				+ "READ_ONLY = ? "
				+ " where ELEMENT_ID = ? ";

			PreparedStatement stmt = con.prepareStatement(query);

			// pos1 the values to update with:

			stmt.setInt(1, getFolderID());

			if (getElementType() == null)
				stmt.setNull(2, Types.INTEGER);
			else
				stmt.setInt(2, getElementType().getElementTypeID());

			stmt.setInt(3, getAccountID());
			stmt.setString(4, getName());

			FileInputStream fileStream = new FileInputStream(file);
			// As in insert, the file is read during executeUpdate and its stream is closed
			// afterwards.
			stmt.setBinaryStream(5, fileStream, (int)file.length());

			stmt.setLong(6, getElementSize());
			stmt.setTimestamp(7, new Timestamp(this.getElementDate().getTime()));
			stmt.setString(8, this.getSender());
			stmt.setString(9, StrLib.booleanToString(this.getHasRead()));
			stmt.setString(10, StrLib.booleanToString(this.getHasAttachments()));
			// Unlike insert, errorMsg is bound with setString even when it is null.
			stmt.setString(11, this.getErrorMsg());
			stmt.setString(12, StrLib.booleanToString(this.getShare()));

			if (getSharePassword() == null)
				stmt.setNull(13, Types.VARCHAR);
			else
				stmt.setString(13, this.getSharePassword());

			stmt.setString(14, StrLib.booleanToString(this.getReadOnly()));

			// pos 15: where condition.
			stmt.setInt(15, this.getElementID());

			stmt.executeUpdate();

			stmt.close();

			fileStream.close();

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.update: ")
				.append(e.getMessage())
				.toString());
		}

	}

	/**
	 * summaryUpdate does not update the elementData, just the summary fields
	 */
	public void summaryUpdate() throws Exception {
		// Borrows a connection, delegates to summaryUpdate(Connection), and returns the connection
		// in finally.
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			summaryUpdate(con);

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.summaryUpdate: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * summaryUpdate does not update the elementData, just the summary fields
	 */
	public void summaryUpdate(Connection con) throws Exception {
		// Like update(Connection, File) without ELEMENT_DATA, so every later position shifts down
		// by one: size is 5 here against 6 there, and the WHERE ELEMENT_ID is 14.
		String query = new String();

		try {
			query = "update ELEMENT set "
				+ "FOLDER_ID    = ?,                    "
				+ "ELEMENT_TYPE_ID = ?,                    "
				+ "ACCOUNT_ID   = ?,                    "
				+ "NAME         = ?,                    "
				+ "ELEMENT_SIZE         = ?,                    "
				+ "ELEMENT_DATE = ?,                    "
				+ "SENDER         = ?,                    "
				+ "HAS_READ     = ?,                    "
				+ "HAS_ATTACHMENTS = ?,                    "
				+ "ERROR_MSG    = ?,                    "
				+ "SHARED = ?,                    "
				+ "SHARED_PASSWORD = ?,                    "
				+ "READ_ONLY = ? "
				+ " where ELEMENT_ID = ? ";

			PreparedStatement stmt = con.prepareStatement(query);

			// pos1 the values to update with:

			stmt.setInt(1, getFolderID());

			if (getElementType() == null)
				stmt.setNull(2, Types.INTEGER);
			else
				stmt.setInt(2, getElementType().getElementTypeID());

			stmt.setInt(3, getAccountID());
			stmt.setString(4, getName());
			stmt.setLong(5, getElementSize());
			// elementDate must be non-null here as well.
			stmt.setTimestamp(6, new Timestamp(this.getElementDate().getTime()));
			stmt.setString(7, this.getSender());
			stmt.setString(8, StrLib.booleanToString(this.getHasRead()));
			stmt.setString(9, StrLib.booleanToString(this.getHasAttachments()));
			stmt.setString(10, this.getErrorMsg());
			stmt.setString(11, StrLib.booleanToString(this.getShare()));

			if (getSharePassword() == null)
				stmt.setNull(12, Types.VARCHAR);
			else
				stmt.setString(12, this.getSharePassword());

			stmt.setString(13, StrLib.booleanToString(this.getReadOnly()));

			// pos 14: where condition.
			stmt.setInt(14, this.getElementID());

			stmt.executeUpdate();

			stmt.close();

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.summaryUpdate: ")
				.append(e.getMessage())
				.toString());
		}

	}

	/**
	 * Borrows a connection for delete(Connection) and frees it in finally.
	 */
	public void delete() throws SQLException {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			delete(con);

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.delete: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Removes the single row matching elementID on the caller's connection; no matching row is not
	 * treated as an error.
	 */
	public void delete(Connection con) throws SQLException {
		String query = new String();

		try {

			query = "delete from ELEMENT where ELEMENT_ID = ?";

			PreparedStatement stmt = con.prepareStatement(query);

			stmt.setInt(1, this.getElementID());
			stmt.execute();

			stmt.close();

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.delete: ")
				.append(e.getMessage())
				.toString());
		}
	}


	/**
	 * Removes every element row whose FOLDER_ID matches. Only this one folder's rows are affected;
	 * rows in its subfolders are not touched.
	 */
	public static void deleteByFolderID(int folderID) throws SQLException {
		Connection con = null;
		String query = new String();
		
		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			query = "delete from ELEMENT where FOLDER_ID = ?";

			PreparedStatement stmt = con.prepareStatement(query);

			stmt.setInt(1, folderID);

			stmt.execute();

			stmt.close();

		} catch(SQLException e) {
			throw new SQLException(new StringBuffer()
				.append("SQL Error in TopElement.deleteByFolderID: ")
				.append(e.getMessage())
				.toString());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Base implementation returns null.
	 */
	public ArrayList readByFolderID(
		int folderID,
		PagingData pg, 
		String sortBy, 
		String sortDir, 
		boolean onlyShared
	) throws SQLException {
		// Callers of the base class get null, not an empty list, and must check for it.
		return(null);
	}
	/**
	 * Base implementation returns null.
	 */
	public ArrayList readByFolderIDExplorer(int folderID) throws Exception {	
		return(null);
	}

	/**
	 * updates the database (with summary info only) and sets the containing
	 * folder and all its parents to shared+read-only
	 */
	public void share() throws Exception {
		
		// The summary, including whatever the share flag currently holds, is written first; this
		// method does not set the element's own share flag.
		this.summaryUpdate();

		// The direct folder is handled first, because readParent is only used to climb from a
		// folder already read.
		Folder folder = Folder.read(this.getFolderID());
		folder.setShare(true);
		folder.setReadOnly(true);
		folder.update();

		// Climbs until readParent returns null. For an element in C under B under root A, it
		// updates C, then B, then A, and stops when A's parent comes back null. Every ancestor is
		// rewritten even if it is already shared.
		while (true) {
			folder = Folder.readParent(folder.getFolderID());
			if (folder == null) break;
			folder.setShare(true);
			folder.setReadOnly(true);
			folder.update();
		}
	}

	/**
	 * Base default is false, without querying the database.
	 */
	public boolean inContactList() throws SQLException {
		return(false);
	}
}
