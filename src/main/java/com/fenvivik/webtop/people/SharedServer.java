/*
 * Maps rows of the SHARED_SERVER table to SharedServer objects and writes them back. The static
 * read methods fill a new object from each row by column position, in the order given by
 * columnList, while insert, update and delete work from the fields of one instance or from a given
 * ID. Each method takes a connection from ServiceManager.DBConnManager and returns it in a finally
 * block, so the connection goes back to the pool even when the query fails. Any SQLException is
 * rethrown as a new one whose message names the method, followed by the original message.
 */
package com.fenvivik.webtop.people;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SharedServer
{
	/**
	 * Both IDs start at -1, so an object made with new carries -1 in each until a setter, a read
	 * method or insert replaces it.
	 */
	private int 	sharedServerID 	= -1;
	private int 	accountID 		= -1;
	private String 	hostname;
	private String 	alias;
	private String	port;
	private String 	errorMsg;
	
	
	public void setSharedServerID( int val ){ sharedServerID = val; }
	public void setAccountID( int val ){ accountID = val; }
	public void setHostname( String val ){ hostname = val; }
	public void setAlias( String val ){ alias = val; }
	public void setPort( String val ){ port = val; }
	public void setErrorMsg( String val ){ errorMsg = val; }
	
	public int getSharedServerID(){ return sharedServerID; } 
	public int getAccountID(){ return accountID; } 
	public String getHostname(){ return hostname; } 
	public String getAlias(){ return alias; } 
	public String getPort(){ return port; }
	public String getErrorMsg(){ return errorMsg; }
	
	
	/** This list of columns in query must match the column positions read from the result set
	*/
	protected static final String columnList =
		new StringBuffer( " SHARED_SERVER_ID, ACCOUNT_ID, HOSTNAME, ALIAS, PORT, ERROR_MSG " ).toString();
	
	
	/**
	 * Looks up one row by SHARED_SERVER_ID and returns a filled object from the first row found,
	 * or null when no row matches.
	 */
	public static SharedServer read( int id ) throws SQLException
	{
		Connection 			con 		= null;
		SharedServer 	server 		= null;
		String 				SQL 		=	new StringBuffer( "select " )
												.append( columnList )
												.append( " from SHARED_SERVER where SHARED_SERVER_ID = ?" ).toString();
		
		try
		{
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
			{ throw new SQLException(  "Unable to get database connection!" ); }
			
			PreparedStatement stmt = con.prepareStatement( SQL );
			stmt.setInt( 1, id );
			ResultSet rset = stmt.executeQuery();
			if( rset.next() )
			{
				server = new SharedServer();	
				// Columns are read by index 1 to 6, which relies on columnList listing
				// SHARED_SERVER_ID, ACCOUNT_ID, HOSTNAME, ALIAS, PORT, ERROR_MSG in exactly that
				// order; reordering columnList would put values into the wrong fields.
				server.setSharedServerID( rset.getInt(1) );
				server.setAccountID( rset.getInt(2) );
				server.setHostname( rset.getString(3) );
				server.setAlias( rset.getString(4) );
				server.setPort( rset.getString(5) );
				server.setErrorMsg( rset.getString(6) );
			}
			rset.close();
			stmt.close();
		}
		catch( SQLException e )
		{ throw new SQLException( "SQL Error in SharedServer.read() ." + e.getMessage() );}
		finally { ServiceManager.DBConnManager.freeConnection( con ); }
		
		return server;
	}

	
	
	/**
	 * Same lookup as read(int) but matches on HOSTNAME. If several rows share a hostname, only the
	 * first row returned is used, and with no ORDER BY the database decides which row that is.
	 */
	public static SharedServer read( String hostname ) throws SQLException
	{
		Connection 			con 		= null;
		SharedServer 	server 		= null;
		String 				SQL 		=	new StringBuffer( "select " )
		.append( columnList )
		.append( " from SHARED_SERVER where HOSTNAME = ?" ).toString();

		try
		{
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
			{ throw new SQLException(  "Unable to get database connection!" ); }
			
			PreparedStatement stmt = con.prepareStatement( SQL );
			stmt.setString( 1, hostname );
			ResultSet rset = stmt.executeQuery();
			if( rset.next() )
			{
				server = new SharedServer();	
				// Uses the same positional mapping as read(int), so it also depends on the order
				// of columnList.
				server.setSharedServerID( rset.getInt(1) );
				server.setAccountID( rset.getInt(2) );
				server.setHostname( rset.getString(3) );
				server.setAlias( rset.getString(4) );
				server.setPort( rset.getString(5) );
				server.setErrorMsg( rset.getString(6) );
			}
			rset.close();
			stmt.close();
		}
		catch( SQLException e )
		{ throw new SQLException( "SQL Error in SharedServer.read() ." + e.getMessage() );}
		finally { ServiceManager.DBConnManager.freeConnection( con ); }
		
		return server;
	}
	
	
	
	/**
	 * Returns every row in the table with no filter or ordering, as a list that is empty rather
	 * than null when the table has no rows.
	 */
	public static ArrayList readAll() throws SQLException
	{
		Connection 			con 		= null;
		ArrayList 			al 			=	new ArrayList();
		String 				SQL 		=	new StringBuffer( "select " )
												.append( columnList )
												.append( " from SHARED_SERVER" ).toString();
		
		try
		{
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
			{ throw new SQLException(  "Unable to get database connection!" ); }
			
			PreparedStatement stmt = con.prepareStatement( SQL );
			ResultSet rset = stmt.executeQuery();
			while( rset.next() )
			{
				// A fresh object is made for each row, so every element in the list is a separate
				// instance.
				SharedServer server = new SharedServer();	
				server.setSharedServerID( rset.getInt(1) );
				server.setAccountID( rset.getInt(2) );
				server.setHostname( rset.getString(3) );
				server.setAlias( rset.getString(4) );
				server.setPort( rset.getString(5) );
				server.setErrorMsg( rset.getString(6) );
				al.add( server );
			}
			rset.close();
			stmt.close();
		}
		catch( SQLException e )
		{ throw new SQLException( "SQL Error in SharedServer.readAll() ." + e.getMessage() );}
		finally { ServiceManager.DBConnManager.freeConnection( con ); }
		
		return al;
	}
	
	
	
	/**
	 * Returns the rows whose ACCOUNT_ID equals the argument; an account with no servers yields an
	 * empty list.
	 */
	public static ArrayList readAll( int accountID ) throws SQLException
	{
		Connection 			con 		= null;
		ArrayList 			al 			=	new ArrayList();
		String 				SQL 		=	new StringBuffer( "select " )
												.append( columnList )
												.append( " from SHARED_SERVER where ACCOUNT_ID = ?" ).toString();

		try
		{
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
			{ throw new SQLException(  "Unable to get database connection!" ); }
			
			PreparedStatement stmt = con.prepareStatement( SQL );
			stmt.setInt( 1, accountID );
			ResultSet rset = stmt.executeQuery();
			while( rset.next() )
			{
				SharedServer server = new SharedServer();	
				server.setSharedServerID( rset.getInt(1) );
				server.setAccountID( rset.getInt(2) );
				server.setHostname( rset.getString(3) );
				server.setAlias( rset.getString(4) );
				server.setPort( rset.getString(5) );
				server.setErrorMsg( rset.getString(6) );
				al.add( server );
			}
			rset.close();
			stmt.close();
		}
		catch( SQLException e )
		{ throw new SQLException( "SQL Error in SharedServer.readAll(int) ." + e.getMessage() );}
		finally { ServiceManager.DBConnManager.freeConnection( con ); }
		
		return al;
	}
	
	
	
	/**
	 * Adds a row for this object. The new key is drawn from the SHARED_SERVER_ID sequence on the
	 * same connection and stored on this object, so after a successful call getSharedServerID
	 * returns the new key. Null hostname, alias, port or error message are passed straight to
	 * setString.
	 */
	public void insert() throws SQLException
	{
		Connection 	con 		= null;
		String 			SQL 		=	new StringBuffer( "insert into SHARED_SERVER " )
		.append( "(SHARED_SERVER_ID, ACCOUNT_ID, HOSTNAME, ALIAS, PORT, ERROR_MSG) " )
		.append( " values (?, ?, ?, ?, ?, ?)" ).toString();
		
		try
			{
				if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
				{ throw new SQLException(  "Unable to get database connection!" ); }
				
				PreparedStatement stmt = con.prepareStatement( SQL );
				// The field is set before executeUpdate runs, so if the insert then throws, this
				// object still holds the drawn sequence value and not -1.
				setSharedServerID( (int) Sequence.getSequence( con, "SHARED_SERVER_ID" ) );
				stmt.setInt( 1, getSharedServerID() );
				stmt.setInt( 2, getAccountID() );
				stmt.setString( 3, getHostname() );
				stmt.setString( 4, getAlias() );
				stmt.setString( 5, getPort() );
				stmt.setString( 6, getErrorMsg() );
				stmt.executeUpdate();
				stmt.close();
			}
			catch( SQLException e )
			{ throw new SQLException( "SQL Error in SharedServer.insert() ." + e.getMessage() );}
			finally { ServiceManager.DBConnManager.freeConnection( con ); }
	}
	
	
	/**
	 * Overwrites all five non-key columns of the row whose SHARED_SERVER_ID equals this object's
	 * ID. The returned row count is ignored, so an ID that matches no row, such as the initial -1
	 * when no row has it, changes nothing and raises no error.
	 */
	public void update() throws SQLException
	{
		Connection 			con 		= null;
		String 				SQL 		=	new StringBuffer( "update SHARED_SERVER set HOSTNAME  = ?, " )
												.append( "                   ACCOUNT_ID = ?, " )
												.append( "                   ALIAS = ?, " )
												.append( "                   PORT  = ?, " )
												.append( "                   ERROR_MSG    = ? " )
												.append( "where SHARED_SERVER_ID = ?" ).toString();
		
		try
		{
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
			{ throw new SQLException(  "Unable to get database connection!" ); }
			
			PreparedStatement stmt = con.prepareStatement( SQL );
			// Parameter order follows the SET clause, with HOSTNAME first and ACCOUNT_ID second,
			// which differs from the order of columnList. Binding in columnList order would swap
			// values between columns.
			stmt.setString( 1, getHostname() );
			stmt.setInt( 2, getAccountID() );
			stmt.setString( 3, getAlias() );
			stmt.setString( 4, getPort() );
			stmt.setString( 5, getErrorMsg() );
			stmt.setInt( 6, getSharedServerID() );
			stmt.executeUpdate();
			stmt.close();
		}
		catch( SQLException e )
		{ throw new SQLException( "SQL Error in SharedServer.update() ." + e.getMessage() );}
		finally { ServiceManager.DBConnManager.freeConnection( con ); }
	}	
		
		
	/**
	 * Removes the row with the given ID. An ID with no matching row deletes nothing and does not
	 * throw, because the update count is not checked.
	 */
	public static void delete( int id ) throws SQLException
	{
		Connection 			con 		= null;
		String 				SQL 		=	new StringBuffer( "delete from SHARED_SERVER where SHARED_SERVER_ID = ?" ).toString();
		
		try
		{
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null ) 
			{ throw new SQLException(  "Unable to get database connection!" ); }
			
			PreparedStatement stmt = con.prepareStatement( SQL );
			stmt.setInt( 1, id );
			stmt.executeUpdate();
			stmt.close();
		}
		catch( SQLException e )
		{ throw new SQLException( "SQL Error in SharedServer.delete() ." + e.getMessage() );}
		finally { ServiceManager.DBConnManager.freeConnection( con ); }
	}
}
