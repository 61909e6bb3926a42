package com.fenvivik.webtop.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * Sequence generator.  Stores and increments the current value for any valid Sequence name.
 */
public class Sequence
{

	/**
	 * Gets the next value to be used in the specified sequence.
	 * 
	 * @param seqName The name of the sequence to get the next value for
	 * @return the next value for the sequence (the current sequence value + 1)
	 * @throws SQLException if an error occurs while reading/writing the sequence.
	 */
	public static synchronized long getSequence (Connection con, String seqName) throws SQLException
	{
		long seq = -1;
		
		String strSql = "select CURRENT_VALUE from " +Constants.SEQUENCE_NAME 
			+ " where NAME = ?";
		PreparedStatement stmt = con.prepareStatement(strSql);
		
		stmt.setString(1, seqName);
		ResultSet rset = stmt.executeQuery();

		// The returned value is CURRENT_VALUE + 1, written back below. synchronized orders callers
		// only within this JVM.
		if (rset.next())
		{
			seq	= rset.getLong(1) + 1;
		}
		else // this is a new sequence (create it)
		{
			// A new name starts at 1, and the update below writes 1 again. A -1 from
			// createNewSequence matches no row and is returned as is.
			seq = createNewSequence(con, seqName);
		}
		
		rset.close();
		stmt.close();
		
		strSql = "update " + Constants.SEQUENCE_NAME + " set CURRENT_VALUE = ? where NAME = ?";
		stmt = con.prepareStatement(strSql);
		stmt.setLong(1, seq);
		stmt.setString(2, seqName);
		stmt.executeUpdate();
		
		stmt.close();

		return (seq);
	} // end of getSequence

	/**
	 * Creates a new sequence for the specified sequence name and saves it to the database. The value
	 * of the new sequence is set to 1.
	 * 
	 * @param seqName the sequence name
	 * @return the value of the new sequence (1)
	 * @throws SQLException if an error occurs while updating the sequence in the database.
	 */
	private static long createNewSequence (Connection con, String seqName) throws SQLException
	{
		// The new SEQUENCE_ID is max + 1. On an empty table max is SQL NULL, which getInt reads as
		// 0, so the first ID is 1.
		String sqlString = "select max(SEQUENCE_ID) from " + Constants.SEQUENCE_NAME;
		
		Statement stmt = con.createStatement();
		ResultSet rset = stmt.executeQuery(sqlString);
		
		if (rset.next())
		{
			int seqID = rset.getInt(1) + 1;
			rset.close();
			stmt.close();
			
			// create the new Sequence
			sqlString = "insert into " + Constants.SEQUENCE_NAME + " values (?, ?, 1)";
			PreparedStatement insertStmt = con.prepareStatement(sqlString);
			insertStmt.setInt(1, seqID);
			insertStmt.setString(2, seqName);
			insertStmt.executeUpdate();
			insertStmt.close();
			
			return (1);
		}

		return (-1);
	} // end of createNewSequence

} // end of Sequence()
