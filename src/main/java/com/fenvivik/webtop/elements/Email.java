/*
 * Maps one row of table EMAIL to an element object and back, and adds the mailbox work built on
 * it: paged folder listings, advanced search into EMAIL_SEARCH, mbox export and bounce notices.
 * Single-row reads go through readOne and fill, which depend on the fixed column order of
 * emailColumnList. Writes bind the twelve shared summary columns through setSummaryColumns, so
 * insert, update and summaryUpdate must keep that order. Deleting an email that has a remote UID
 * records the UID in DELETED_UID and, when its email account asks for it, in the static
 * deleteUIDregistry that a later POP3 check reads. Methods that open a connection free it in a
 * finally block, while the overloads that take a Connection leave it to the caller.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.PagingData;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.tasks.SendRemindersAction;
import com.fenvivik.webtop.utility.Sequence;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An email, stored in table EMAIL (the ELEMENT columns keyed by EMAIL_ID, plus REMOTE_UID,
 * EMAIL_ACCOUNT_ID and RECEIVER). ELEMENT_DATA holds the raw RFC-822 message.
 */
public class Email extends TopElement implements Element {

	/**
	 * Integer emailAccountID -> HashMap of POP3 UIDs to delete on the server at the next check.
	 */
	public static Map deleteUIDregistry = Collections.synchronizedMap(new HashMap());

	/**
	 * Column order matters: fill reads by position 1 to 17, and readShared adds ELEMENT_DATA as
	 * position 18. The message body is left out, so listings built on this list never load message
	 * data.
	 */
	public static final String emailColumnList = " EMAIL_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME,  ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG,   SHARED, SHARED_PASSWORD, READ_ONLY, REMOTE_UID, EMAIL_ACCOUNT_ID, RECEIVER ";
	/**
	 * The same columns in the same order, prefixed with alias E so they can be selected from a
	 * join with EMAIL_SEARCH, which also has an EMAIL_ID column; fill reads either list.
	 */
	public static final String emailJoinColumnList = " E.EMAIL_ID, E.FOLDER_ID, E.ELEMENT_TYPE_ID, E.ACCOUNT_ID, E.NAME,  E.ELEMENT_SIZE, E.ELEMENT_DATE, E.SENDER, E.HAS_READ, E.HAS_ATTACHMENTS, E.ERROR_MSG,  E.SHARED, E.SHARED_PASSWORD, E.READ_ONLY, E.REMOTE_UID, E.EMAIL_ACCOUNT_ID, E.RECEIVER ";

	/**
	 * Null is stored as SQL NULL, and delete and deleteByFolderID register a UID only when it is
	 * non-null.
	 */
	protected String remoteUID;
	/**
	 * -1 means no email account: fill turns a stored NULL or 0 into -1, and setSummaryColumns
	 * writes any value below 1 back as NULL.
	 */
	protected int    emailAccountID = -1;
	protected String receiver;

	public Email() {
	}

	public void setRemoteUID(String remoteUID) {
		this.remoteUID = remoteUID;
	}

	public void setEmailAccountID(int emailAccountID) {
		this.emailAccountID = emailAccountID;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getRemoteUID() {
		return(this.remoteUID);
	}

	public int getEmailAccountID() {
		return(this.emailAccountID);
	}

	public String getReceiver() {
		return(this.receiver);
	}

	/**
	 * Fills e from positions 1 to 17 of emailColumnList.
	 */
	private static Email fill(Email e, ResultSet rset) throws SQLException {
		e.setElementID(rset.getInt(1));
		e.setFolderID(rset.getInt(2));
		// A NULL ELEMENT_TYPE_ID arrives here as 0, because getInt returns 0 for SQL NULL.
		e.setElementType(ElementType.read(rset.getInt(3)));
		e.setAccountID(rset.getInt(4));
		e.setName(rset.getString(5));
		e.setElementSize(rset.getLong(6));
		e.setElementDate(rset.getTimestamp(7));
		e.setSender(rset.getString(8));
		// The flag columns are strings converted by StrLib, and setSummaryColumns writes them back
		// with booleanToString.
		e.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
		e.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
		e.setErrorMsg(rset.getString(11));
		e.setShare(StrLib.stringToBoolean(rset.getString(12)));
		e.setSharePassword(rset.getString(13));
		e.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));
		e.setRemoteUID(rset.getString(15));
		// Both NULL and 0 become -1, the unset value.
		e.setEmailAccountID(rset.getInt(16) > 0 ? rset.getInt(16) : -1);
		e.setReceiver(rset.getString(17));
		return(e);
	}

	/**
	 * read does not read the element data (the message); see createMimeMessage.
	 */
	public void read() throws SQLException {
		// With withData false, elementData is not touched, so it keeps whatever it held before.
		readOne("select " + emailColumnList + " from EMAIL where EMAIL_ID = ?", false);
	}

	/**
	 * Because of the SHARED = 'Y' filter, an unshared email reads as not found: no exception is
	 * raised and the fields stay as they were. With withData set, the message bytes are column 18,
	 * right after emailColumnList.
	 */
	public void readShared(boolean withData) throws SQLException {
		readOne("select " + emailColumnList + (withData ? ", ELEMENT_DATA " : "")
			+ " from EMAIL where EMAIL_ID = ? and SHARED = 'Y'", withData);
	}

	/**
	 * The element's own id is the only bind parameter. When no row matches, the object is left
	 * unchanged, not cleared.
	 */
	private void readOne(String query, boolean withData) throws SQLException {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			PreparedStatement stmt = con.prepareStatement(query);
			stmt.setInt(1, this.getElementID());

			ResultSet rset = stmt.executeQuery();
			if (rset.next()) {
				fill(this, rset);
				if (withData) {
					// new String(bytes) decodes the message with the platform default charset.
					this.setElementData(new String(rset.getBytes(18)));
				}
			}
			rset.close();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.read: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Streams the raw message from EMAIL.
	 */
	public void streamElementData(OutputStream out) throws SQLException, IOException {
		// readMessage loads the whole message into memory first. A missing row writes nothing and
		// raises no error.
		byte[] data = readMessage(this.getElementID());
		if (data != null) {
			out.write(data);
		}
	}

	/**
	 * The raw message of the email elementID, or null when there is none.
	 */
	private static byte[] readMessage(int elementID) throws SQLException {
		Connection con = null;
		byte[] data = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			PreparedStatement stmt = con.prepareStatement("select ELEMENT_DATA from EMAIL where EMAIL_ID = ?");
			stmt.setInt(1, elementID);
			ResultSet rset = stmt.executeQuery();
			if (rset.next()) {
				// getBytes also returns null when the row exists but ELEMENT_DATA is NULL, and
				// callers treat that the same as a missing row.
				data = rset.getBytes(1);
			}
			rset.close();
			stmt.close();

		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return(data);
	}

	/**
	 * Takes a new id from sequence EMAIL_ID unless one was already given (EmailService does).
	 */
	public void insert(File file) throws Exception {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			// An id of 0 or below counts as unassigned. The fresh Email objects built for
			// reminders and bounces rely on this to get a new id.
			if (this.getElementID() < 1) {
				this.setElementID((int) Sequence.getSequence(con, "EMAIL_ID"));
			}

			String query = "insert into EMAIL (EMAIL_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, "
				+ "ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, "
				+ "SHARED, SHARED_PASSWORD, READ_ONLY, REMOTE_UID, EMAIL_ACCOUNT_ID, RECEIVER) "
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			PreparedStatement stmt = con.prepareStatement(query);
			FileInputStream fileStream = new FileInputStream(file);

			stmt.setInt(1, getElementID());
			stmt.setInt(2, getFolderID());
			if (getElementType() == null)
				stmt.setNull(3, Types.INTEGER);
			else
				stmt.setInt(3, getElementType().getElementTypeID());
			stmt.setInt(4, getAccountID());
			stmt.setString(5, getName());
			// The file length is cast to int and passed as the byte count the stream must deliver.
			stmt.setBinaryStream(6, fileStream, (int)file.length());
			// Positions 7 to 18 take the twelve summary columns, in the order of the insert's
			// column list.
			setSummaryColumns(stmt, 7);

			stmt.executeUpdate();
			stmt.close();
			fileStream.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.insert: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Binds ELEMENT_SIZE .. RECEIVER (12 columns) from position pos on.
	 */
	private void setSummaryColumns(PreparedStatement stmt, int pos) throws SQLException {
		stmt.setLong(pos, getElementSize());
		// a message without a Date header has no sent date
		if (getElementDate() == null)
			stmt.setNull(pos + 1, Types.TIMESTAMP);
		else
			stmt.setTimestamp(pos + 1, new Timestamp(getElementDate().getTime()));
		stmt.setString(pos + 2, getSender());
		stmt.setString(pos + 3, StrLib.booleanToString(getHasRead()));
		stmt.setString(pos + 4, StrLib.booleanToString(getHasAttachments()));
		// Each nullable column is bound with setNull and its SQL type when the value is absent.
		if (getErrorMsg() == null)
			stmt.setNull(pos + 5, Types.VARCHAR);
		else
			stmt.setString(pos + 5, getErrorMsg());
		stmt.setString(pos + 6, StrLib.booleanToString(getShare()));
		if (getSharePassword() == null)
			stmt.setNull(pos + 7, Types.VARCHAR);
		else
			stmt.setString(pos + 7, getSharePassword());
		stmt.setString(pos + 8, StrLib.booleanToString(getReadOnly()));
		if (getRemoteUID() == null)
			stmt.setNull(pos + 9, Types.VARCHAR);
		else
			stmt.setString(pos + 9, getRemoteUID());
		// Any id below 1, including the default -1, is stored as NULL, which reverses fill's
		// mapping.
		if (getEmailAccountID() < 1)
			stmt.setNull(pos + 10, Types.INTEGER);
		else
			stmt.setInt(pos + 10, getEmailAccountID());
		if (getReceiver() == null)
			stmt.setNull(pos + 11, Types.VARCHAR);
		else
			stmt.setString(pos + 11, getReceiver());
	}

	/**
	 * Opens its own connection for the two-argument update and frees it afterwards.
	 */
	public void update(File file) throws Exception {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			update(con, file);

		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * includes update of elementData
	 */
	public void update(Connection con, File file) throws Exception {
		FileInputStream fileStream = new FileInputStream(file);
		try {
			// The stream is closed in finally even when the statement fails; the caller owns con.
			updateRow(con, fileStream, (int)file.length());
		} finally {
			fileStream.close();
		}
	}

	/**
	 * summaryUpdate does not update the elementData, just the summary fields
	 */
	public void summaryUpdate(Connection con) throws Exception {
		// A null stream tells updateRow to leave ELEMENT_DATA out of the statement.
		updateRow(con, null, 0);
	}

	/**
	 * The statement is built with or without ELEMENT_DATA, and that shifts every later position by
	 * one. With data, the summary columns take 6 to 17 and EMAIL_ID is 18; without it, they take 5
	 * to 16 and EMAIL_ID is 17.
	 */
	private void updateRow(Connection con, FileInputStream data, int length) throws SQLException {
		try {
			String query = "update EMAIL set FOLDER_ID = ?, ELEMENT_TYPE_ID = ?, ACCOUNT_ID = ?, NAME = ?, "
				+ (data == null ? "" : "ELEMENT_DATA = ?, ")
				+ "ELEMENT_SIZE = ?, ELEMENT_DATE = ?, SENDER = ?, HAS_READ = ?, HAS_ATTACHMENTS = ?, "
				+ "ERROR_MSG = ?, SHARED = ?, SHARED_PASSWORD = ?, READ_ONLY = ?, REMOTE_UID = ?, "
				+ "EMAIL_ACCOUNT_ID = ?, RECEIVER = ? where EMAIL_ID = ?";

			PreparedStatement stmt = con.prepareStatement(query);

			stmt.setInt(1, getFolderID());
			if (getElementType() == null)
				stmt.setNull(2, Types.INTEGER);
			else
				stmt.setInt(2, getElementType().getElementTypeID());
			stmt.setInt(3, getAccountID());
			stmt.setString(4, getName());
			int pos = 5;
			if (data != null) {
				stmt.setBinaryStream(pos++, data, length);
			}
			setSummaryColumns(stmt, pos);
			// pos + 12 is the slot right after the twelve summary columns.
			stmt.setInt(pos + 12, getElementID());

			stmt.executeUpdate();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.update: " + e.getMessage());
		}
	}

	/**
	 * Opens and frees its own connection around delete(Connection).
	 */
	public void delete() throws SQLException {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			delete(con);

		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Reads FOLDER_ID and HAS_READ first (callers adjust unread counts from them), and
	 * schedules the POP3 message for deletion on the server when the account wants that.
	 */
	public void delete(Connection con) throws SQLException {
		try {
			PreparedStatement stmt = con.prepareStatement(
				"select FOLDER_ID, HAS_READ, REMOTE_UID, EMAIL_ACCOUNT_ID from EMAIL where EMAIL_ID = ?");
			stmt.setInt(1, this.getElementID());
			ResultSet rset = stmt.executeQuery();
			// If the row is already gone, the fields keep their current values and the delete
			// below affects no rows.
			if (rset.next()) {
				this.setFolderID(rset.getInt(1));
				this.setHasRead(StrLib.stringToBoolean(rset.getString(2)));
				this.setRemoteUID(rset.getString(3));
				// A NULL account arrives as 0, which registerDeletedUID skips because it is below
				// 1.
				this.setEmailAccountID(rset.getInt(4));
			}
			rset.close();
			stmt.close();

			// Registered before the delete, so an exception here ends the call with the row still
			// present.
			registerDeletedUID(con, this.getEmailAccountID(), this.getRemoteUID());

			stmt = con.prepareStatement("delete from EMAIL where EMAIL_ID = ?");
			stmt.setInt(1, this.getElementID());
			stmt.execute();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.delete: " + e.getMessage());
		}
	}

	/**
	 * Registers every remote UID of the folder first, then removes all of the folder's emails with
	 * one statement. Rows without a UID need no registration, hence the is-not-null filter.
	 */
	public static void deleteByFolderID(int folderID) throws SQLException {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			PreparedStatement stmt = con.prepareStatement(
				"select EMAIL_ACCOUNT_ID, REMOTE_UID from EMAIL where FOLDER_ID = ? and REMOTE_UID is not null");
			stmt.setInt(1, folderID);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				registerDeletedUID(con, rset.getInt(1), rset.getString(2));
			}
			rset.close();
			stmt.close();

			stmt = con.prepareStatement("delete from EMAIL where FOLDER_ID = ?");
			stmt.setInt(1, folderID);
			stmt.execute();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.deleteByFolderID: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Records uid in DELETED_UID so it is not downloaded again, and registers it for deletion
	 * at the next POP3 check (CheckPOPMailThread) if the EmailAccount has DELETE_REMOTE_MSG.
	 */
	private static void registerDeletedUID(Connection con, int emailAccountID, String uid) throws SQLException {
		// Both delete paths pass values straight from the row, so NULL UIDs and NULL accounts
		// (read as 0) stop here.
		if (uid == null || emailAccountID < 1) return;
		EmailAccount ea = EmailAccount.read(emailAccountID);

		Integer key = Integer.valueOf(emailAccountID);
		// The copy-and-replace runs under the registry's own monitor, the same lock
		// Collections.synchronizedMap uses for its methods, so two concurrent deletes cannot lose
		// each other's UID.
		if (ea != null && ea.getDeleteRemoteMessage()) synchronized (deleteUIDregistry) {
			// a fresh map each time, so a running check never sees its map change
			HashMap uids = (HashMap) deleteUIDregistry.get(key);
			uids = (uids == null) ? new HashMap() : new HashMap(uids);
			// Each UID is both key and value, so the inner map works as a set and a repeated UID
			// is stored once.
			uids.put(uid, uid);
			deleteUIDregistry.put(key, uids);
		}

		// DELETED_UID gets a row whether or not the server copy is to be deleted.
		PreparedStatement stmt = con.prepareStatement("insert into DELETED_UID (EMAIL_ACCOUNT_ID, UID) values (?, ?)");
		stmt.setInt(1, emailAccountID);
		stmt.setString(2, uid);
		stmt.executeUpdate();
		stmt.close();
	}

	public ArrayList readByFolderID(int folderID, PagingData pg, String sortField, String sortDir, boolean onlyShared)
		throws SQLException {
		Connection con = null;
		ArrayList al = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			StringBuffer str = new StringBuffer().append("select ").append(emailColumnList)
				.append(" from EMAIL where FOLDER_ID = ? ");
			if (onlyShared) {
				str.append(" and SHARED = 'Y' ");
			}

			//Only plain column names and asc/desc may go into the order by clause.
			if (sortField != null && !sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
				sortField = null;
			}
			// An invalid or missing direction becomes empty, which SQL treats as ascending.
			if (sortDir == null || !sortDir.matches("(?i)asc|desc")) {
				sortDir = "";
			}
			if (sortField == null) {
				// For example, sortField "NAME" with sortDir "DESC" gives order by NAME DESC,
				// while "NAME desc" fails the pattern because of the space and falls back to this
				// default.
				str.append(" order by ELEMENT_DATE desc");
			} else {
				str.append(" order by ").append(sortField).append(" ").append(sortDir);
			}

			// readPage moves with absolute and last, so a scrollable result set is required.
			PreparedStatement stmt = con.prepareStatement(str.toString(),
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, folderID);
			al = readPage(stmt, pg);

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.readByFolderID: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return(al);
	}

	/**
	 * Runs the scrollable stmt and reads one page of it, setting the paging numbers as
	 * Note.readByFolderID does.
	 */
	private static ArrayList readPage(PreparedStatement stmt, PagingData pg) throws SQLException {
		ArrayList al = new ArrayList();
		ResultSet rset = stmt.executeQuery();

		// Rows are 1-based: page 3 with 10 rows per page starts at row 21, and displayNumTo is
		// first set to 31, one past the last row wanted.
		pg.setDisplayNumFrom(((pg.currentPage - 1) * pg.getDisplayNumRows()) + 1);
		pg.setDisplayNumTo(pg.getDisplayNumFrom() + pg.getDisplayNumRows());

		int i = pg.getDisplayNumFrom();
		// absolute fails when the start row is past the end, for example page 4 with 25 rows, and
		// the list stays empty.
		if (rset.absolute(pg.getDisplayNumFrom())) {
			while (i < pg.getDisplayNumTo()) {
				al.add(fill(new Email(), rset));
				i++;
				if (!rset.next()) { break; }
			}
		}

		// Corrects displayNumTo to the last row actually read: with 25 rows, page 3 of 10 holds
		// rows 21 to 25. An empty page gives displayNumFrom - 1.
		pg.setDisplayNumTo(pg.getDisplayNumFrom() + al.size() - 1);
		// Moving to the last row gives the total count; on an empty result getRow returns 0.
		rset.last();
		pg.setTotalRows(rset.getRow());
		// Integer division plus one for a remainder rounds up: 25 rows at 10 per page give 3
		// pages. displayNumRows must not be 0.
		pg.setTotalPages(pg.getTotalRows() / pg.getDisplayNumRows());
		if ((pg.getTotalRows() % pg.getDisplayNumRows()) > 0) {
			pg.setTotalPages(pg.getTotalPages() + 1);
		}

		rset.close();
		stmt.close();
		return(al);
	}

	/**
	 * Same selection and newest-first order as readByFolderID's default, but unpaged, so every
	 * email of the folder is returned.
	 */
	public ArrayList readByFolderIDExplorer(int folderID) throws Exception {
		Connection con = null;
		ArrayList al = new ArrayList();

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			PreparedStatement stmt = con.prepareStatement("select " + emailColumnList
				+ " from EMAIL where FOLDER_ID = ? order by ELEMENT_DATE desc");
			stmt.setInt(1, folderID);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				al.add(fill(new Email(), rset));
			}
			rset.close();
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.readByFolderIDExplorer: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return(al);
	}

	/**
	 * One page of the account's last search results (EMAIL_SEARCH).
	 */
	public static ArrayList readSearchResults(Account account, PagingData pg) throws SQLException {
		Connection con = null;
		ArrayList al = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			// The E-prefixed column list is needed because both tables have EMAIL_ID, and the
			// scrollable type is needed by readPage.
			PreparedStatement stmt = con.prepareStatement("select " + emailJoinColumnList
				+ " from EMAIL E, EMAIL_SEARCH ES where E.EMAIL_ID = ES.EMAIL_ID and ES.ACCOUNT_ID = ? "
				+ " order by E.ELEMENT_DATE desc",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, account.getAccountID());
			al = readPage(stmt, pg);

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.readSearchResults: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return(al);
	}

	/**
	 * Fills EMAIL_SEARCH with the account's emails that match every given criterion. Text
	 * criteria match case-insensitively anywhere in subject, sender or receiver; dates are
	 * dd-MMM-yyyy (end date inclusive); hasAttachments "Y" keeps only emails with
	 * attachments; folderIDs (Strings) limit the folders, empty means all.
	 */
	public static void runAdvancedSearch(Account a, String subject, String from, String to, String startDate,
		String endDate, String hasAttachments, ArrayList folderIDs) throws Exception {
		Connection con = null;
		// params holds the bind values in the order their ? marks are appended, so each criterion
		// must add its SQL and its value together.
		ArrayList params = new ArrayList();
		StringBuffer sql = new StringBuffer("select EMAIL_ID from EMAIL where ACCOUNT_ID = ?");
		params.add(Integer.valueOf(a.getAccountID()));

		if (subject != null && subject.trim().length() > 0) {
			sql.append(" and lower(NAME) like ?");
			// Input is trimmed, lowered and wrapped in %, so " Invoice " becomes %invoice%. A % or
			// _ typed by the user keeps its LIKE meaning.
			params.add("%" + subject.trim().toLowerCase() + "%");
		}
		if (from != null && from.trim().length() > 0) {
			sql.append(" and lower(SENDER) like ?");
			params.add("%" + from.trim().toLowerCase() + "%");
		}
		if (to != null && to.trim().length() > 0) {
			sql.append(" and lower(RECEIVER) like ?");
			params.add("%" + to.trim().toLowerCase() + "%");
		}
		if (startDate != null && startDate.trim().length() > 0) {
			sql.append(" and ELEMENT_DATE >= ?");
			params.add(new Timestamp(DateFormatter.parseDate(startDate.trim(), "dd-MMM-yyyy").getTime()));
		}
		if (endDate != null && endDate.trim().length() > 0) {
			sql.append(" and ELEMENT_DATE < ?");
			// Adds 86,400,000 ms (24 hours) so that, with the strict <, the whole end day is
			// included.
			params.add(new Timestamp(DateFormatter.parseDate(endDate.trim(), "dd-MMM-yyyy").getTime() + 24L * 60 * 60 * 1000));
		}
		if ("Y".equalsIgnoreCase(hasAttachments)) {
			sql.append(" and HAS_ATTACHMENTS = 'Y'");
		}
		if (folderIDs != null && folderIDs.size() > 0) {
			sql.append(" and FOLDER_ID in (");
			for (int i = 0; i < folderIDs.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				// Each folder id must be a numeric String. Otherwise parseInt throws
				// NumberFormatException before any database work starts.
				params.add(Integer.valueOf(Integer.parseInt((String) folderIDs.get(i))));
			}
			sql.append(")");
		}

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			PreparedStatement stmt = con.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				// setObject lets the driver pick the SQL type from each value: Integer, String or
				// Timestamp.
				stmt.setObject(i + 1, params.get(i));
			}
			ArrayList ids = new ArrayList();
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				ids.add(Integer.valueOf(rset.getInt(1)));
			}
			rset.close();
			stmt.close();

			// One sequence value tags every row of this run. An empty result inserts nothing, but
			// the value is still drawn.
			int searchID = (int) Sequence.getSequence(con, "EMAIL_SEARCH_ID");
			stmt = con.prepareStatement("insert into EMAIL_SEARCH (EMAIL_SEARCH_ID, ACCOUNT_ID, EMAIL_ID) values (?, ?, ?)");
			for (int i = 0; i < ids.size(); i++) {
				stmt.setInt(1, searchID);
				stmt.setInt(2, a.getAccountID());
				stmt.setInt(3, ((Integer) ids.get(i)).intValue());
				stmt.executeUpdate();
			}
			stmt.close();

		} catch(SQLException e) {
			throw new SQLException("SQL Error in Email.runAdvancedSearch: " + e.getMessage());
		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Parses the stored message of the email elementID.
	 */
	public static MimeMessage createMimeMessage(int elementID) throws Exception {
		byte[] data = readMessage(elementID);
		if (data == null) throw new Exception("Email " + elementID + " not found");
		// A session with empty properties is enough for parsing; nothing here connects to a
		// server.
		return(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data)));
	}

	/**
	 * Compares address against each list item case-insensitively. Items are cast to String, and a
	 * null address or list returns false.
	 */
	public static boolean emailInList(String address, ArrayList addresses) {
		if (address == null || addresses == null) return(false);
		for (int i = 0; i < addresses.size(); i++) {
			if (address.equalsIgnoreCase((String) addresses.get(i))) return(true);
		}
		return(false);
	}

	/**
	 * Which of the user's own addresses the message was sent to (null if none).
	 */
	public static String getUsersSentToAddress(int accountID, Address[] to) throws Exception {
		if (to == null) return(null);
		ArrayList own = EmailAccount.readAllEmail(accountID);
		for (int i = 0; i < to.length; i++) {
			// Reparsing the address's string form drops any personal name, so only the bare
			// address is compared.
			String addr = new InternetAddress(to[i].toString()).getAddress();
			// The first To address, in message order, that belongs to the user is returned.
			if (emailInList(addr, own)) return(addr);
		}
		return(null);
	}

	/**
	 * Counts every row of EMAIL across all accounts.
	 */
	public static int getNumEmail() throws SQLException {
		Connection con = null;
		int num = 0;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			PreparedStatement stmt = con.prepareStatement("select count(*) from EMAIL");
			ResultSet rset = stmt.executeQuery();
			if (rset.next()) {
				num = rset.getInt(1);
			}
			rset.close();
			stmt.close();

		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
		return(num);
	}

	/**
	 * Writes the folder's emails in mbox form: a "From " line, the message (body lines
	 * starting with "From " quoted as ">From "), and an empty line.
	 */
	public static void exportFolder(PrintWriter out, int folderID, int accountID) throws Exception {
		Connection con = null;

		try {
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null) throw new SQLException("Connection not available");

			// ACCOUNT_ID is checked as well as FOLDER_ID, so a folder id belonging to another
			// account exports nothing. The oldest mail is written first.
			PreparedStatement stmt = con.prepareStatement("select SENDER, ELEMENT_DATE, ELEMENT_DATA from EMAIL "
				+ "where FOLDER_ID = ? and ACCOUNT_ID = ? order by ELEMENT_DATE");
			stmt.setInt(1, folderID);
			stmt.setInt(2, accountID);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				// MAILER-DAEMON is kept when SENDER does not parse as an address.
				String sender = "MAILER-DAEMON";
				try {
					sender = new InternetAddress(rset.getString(1)).getAddress();
				} catch (Exception e) {
					// keep the placeholder
				}
				// A NULL date is replaced by the export time, because the From line needs a date.
				Date date = rset.getTimestamp(2);
				out.println("From " + sender + " "
					+ DateFormatter.dateFormat(date == null ? new Date() : date, "EEE MMM d HH:mm:ss yyyy"));

				// The bytes are decoded with the default charset and split into lines again.
				// println ends each line with the writer's line separator, whatever the message
				// used.
				BufferedReader in = new BufferedReader(new StringReader(new String(rset.getBytes(3))));
				String line;
				while ((line = in.readLine()) != null) {
					// Only lines beginning exactly with "From " are quoted, so an mbox reader will
					// not take them for the start of the next message.
					if (line.startsWith("From ")) line = ">" + line;
					out.println(line);
				}
				// The blank line separates this message from the next From line.
				out.println();
			}
			rset.close();
			stmt.close();

		} finally {
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	/**
	 * Puts a delivery failure notice for this (read) email, addressed to its sender, into
	 * the owner's Outbox.
	 */
	public void sendUndeliverableMessage() throws Exception {
		MimeMessage orig = createMimeMessage(this.getElementID());
		Address[] from = orig.getFrom();
		// With no From address there is nobody to notify, so the method returns without error.
		if (from == null || from.length == 0) return;

		EmailAccount acct = null;
		if (this.getEmailAccountID() > 0) acct = EmailAccount.read(this.getEmailAccountID());
		// Falls back to the owner's primary account when this email names no account or reading it
		// yields null.
		if (acct == null) acct = EmailAccount.readPrimaryAccount(this.getAccountID());
		if (acct == null) throw new Exception("No email account for account " + this.getAccountID());

		String rcpt = getUsersSentToAddress(this.getAccountID(), orig.getRecipients(Message.RecipientType.TO));
		// If none of the user's addresses is among the To recipients, the account's own address is
		// named as the failed recipient.
		if (rcpt == null) rcpt = acct.getEmailAddress();
		// The daemon address takes the recipient's domain: a recipient with an @ gives
		// MAILER-DAEMON followed by "@domain", and one without an @ gives plain MAILER-DAEMON.
		String daemon = "MAILER-DAEMON" + (rcpt.indexOf('@') < 0 ? "" : rcpt.substring(rcpt.indexOf('@')));

		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress(daemon, "Mail Delivery Subsystem"));
		msg.setRecipients(Message.RecipientType.TO, from);
		msg.setSubject("Undelivered Mail Returned to Sender");
		msg.setSentDate(new Date());

		MimeBodyPart text = new MimeBodyPart();
		text.setText("This is the mail system.\n\nYour message could not be delivered to the following recipient:\n\n<"
			+ rcpt + ">: User unknown in local recipient table\n\nThe original message is attached.\n");
		MimeBodyPart original = new MimeBodyPart();
		// The original goes in whole as a message/rfc822 part, after the text part.
		original.setContent(orig, "message/rfc822");
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(text);
		mp.addBodyPart(original);
		msg.setContent(mp);

		Email bounce = new Email();
		// writeEmailToFile fills the bounce's name, size, date, sender and flags from msg, and the
		// remaining fields are set below.
		File f = SendRemindersAction.writeEmailToFile(msg, bounce, daemon);
		// Filing the bounce in Outbox leaves the actual sending to SendOutboxAction.
		bounce.setFolderID(Folder.readFolderByName(this.getAccountID(), "Outbox").getFolderID());
		bounce.setAccountID(this.getAccountID());
		bounce.setReceiver(from[0].toString());
		bounce.setEmailAccountID(acct.getEmailAccountID());
		// insert draws a new EMAIL_ID, because bounce has none yet.
		bounce.insert(f);
		// The temporary file is only needed until the data is stored.
		f.delete();
	}
}
