/*
 * Copies a fixed set of five elements into the EMAIL table as a one-off command. main selects
 * their IDs, loads each one as a Note with read and passes it to insertIntoEmail. insertIntoEmail
 * draws a new ID from the EMAIL_ID sequence and writes one EMAIL row with fifteen bound columns.
 * Each insert takes and frees its own pooled connection.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Note;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

public class MoveEmail
{
	private static HashMap	folder	= new HashMap();
	
	public static void main (String[] args)
	{
		try
		{
			ServiceManager.initializeServices("/webtop.properties");
			// Switches the shared table names to double-quoted forms when this JDBC driver is
			// configured, before any query runs.
			if ("com.mckoi.JDBCDriver".equals(ServiceManager.props.getProperty("jdbcdriver"))) {
				Constants.ACCOUNT_COLNAME = "\"ACCOUNT\"";
				Constants.PASSWORD_COLNAME = "\"PASSWORD\"";
				Constants.SEQUENCE_NAME = "\"SEQUENCE\"";
			}
			
			Connection con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			{
				throw new SQLException("Connection not available");
			}
			
			Statement stmt = con.createStatement();
			
			ResultSet rset = stmt
					.executeQuery("select ELEMENT_ID from ELEMENT where ELEMENT_ID = 11485 or ELEMENT_ID = 11517 or ELEMENT_ID = 11518 "
							+ "or ELEMENT_ID = 11626 or ELEMENT_ID = 14355");

			Note email = null;
			// count is only the 1-based number shown in the progress output.
			int count = 1;
			while (rset.next())
			{
				email = new Note();
				email.setElementID(rset.getInt(1));

				// read fills the Note from the element ID set just above.
				email.read();
				insertIntoEmail(email);
				
				System.out.println(count + ". inserted ID #" + email.getElementID());

				count++;
			}
			
		} catch (Exception e)
		{
			System.out.println("Exception: " + e.toString());
		}
		
		System.exit(0);
	}
	
	/**
	 * Only SQLException is caught and printed here. Any other exception, such as one from a null
	 * element date, reaches main, whose catch ends the whole loop.
	 */
	private static void insertIntoEmail (Note n) throws Exception
	{
		String query = "";
		Connection con = null;
		
		try
		{
			con = ServiceManager.DBConnManager.getConnection();
			if (con == null)
			{
				throw new SQLException("Connection not available");
			}
			
			// The Note gets a fresh EMAIL_ID sequence value, so the EMAIL row has a new ID, and
			// the IDs printed afterwards are the new ones.
			n.setElementID(new Long(Sequence.getSequence(con, "EMAIL_ID")).intValue());
			
			query = "insert into EMAIL (EMAIL_ID, FOLDER_ID, ELEMENT_TYPE_ID, "
					+ " ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) "
					+ "         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			PreparedStatement stmt = con.prepareStatement(query);
			
			stmt.setInt(1, n.getElementID());
			stmt.setInt(2, n.getFolderID());
			
			// Handle the Element Type
			if (n.getElementType() == null)
			{
				stmt.setNull(3, Types.INTEGER);
			} else
			{
				stmt.setInt(3, n.getElementType().getElementTypeID());
			}
			
			stmt.setInt(4, n.getAccountID());
			
			stmt.setString(5, n.getName());
			
			// getBytes with no charset encodes the text in the platform default charset; the
			// length passed is that array's byte count, not the string length.
			byte[] byteArray = n.getElementData().getBytes();
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
			stmt.setBinaryStream(6, inStream, byteArray.length);
			
			stmt.setLong(7, n.getElementSize());
			
			stmt.setTimestamp(8, new Timestamp(n.getElementDate().getTime()));
			
			stmt.setString(9, n.getSender());
			
			// Boolean flags are stored as the strings that StrLib.booleanToString produces.
			stmt.setString(10, StrLib.booleanToString(n.getHasRead()));
			
			stmt.setString(11, StrLib.booleanToString(n.getHasAttachments()));
			
			if (n.getErrorMsg() == null)
			{
				stmt.setNull(12, Types.VARCHAR);
			} else
			{
				stmt.setString(12, n.getErrorMsg());
			}
			
			// Set the shared flag
			stmt.setString(13, StrLib.booleanToString(n.getShare()));
			
			// Set the shared password
			if (n.getSharePassword() == null)
			{
				stmt.setNull(14, Types.VARCHAR);
			} else
			{
				stmt.setString(14, n.getSharePassword());
			}
			stmt.setString(15, StrLib.booleanToString(n.getReadOnly()));
			
			stmt.executeUpdate();
			stmt.close();
		} 
		catch (SQLException e)
		{
			System.out.println("Error inserting ID #" + n.getElementID());
		} finally
		{
			// Runs on success and on failure, so the pooled connection is handed back.
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}
}
