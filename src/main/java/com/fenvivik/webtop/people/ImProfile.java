package com.fenvivik.webtop.people;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistent IM profile of an account, one row of IM_PROFILE. Only the eleven columns in
 * columnList are stored; the other fields are session state held on the object.
 */
public class ImProfile 
{

	private static final String CLASSNAME = "ImProfile";

	public static final String 	SEQUENCE_NAME = "IM_PROFILE_ID";
	
	private int 				imProfileID;
	private int 				accountID;
	private String 				name;
	private String				username;
	private String 				password;
	private String 				serverName;
	private String 				port;
	private String				imResource;
	private boolean 			invisible;
	private boolean 			primaryProfile;
	private boolean 			autoLogin;

	/**
	 * gateways, jabberUser and isLoggedIn are not in columnList, so no read, insert or update
	 * touches them. A profile loaded from the database always has them at their defaults: null,
	 * null and false.
	 */
	private ArrayList			gateways;
	
	//used to keep track of IM connections
	private IMJabberUser		jabberUser;
	private boolean 			isLoggedIn = false; // we always start out as not logged in

	//----------------------------------------------------
	// Getters
	//----------------------------------------------------
	public int getImProfileID() { return imProfileID; }
	public int getAccountID() { return accountID; }
	public String getName() { return name; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getServerName() { return serverName; }
	public String getPort() { return port; }
	public String getImResource() { return imResource; }
	public boolean getInvisible() { return invisible; }
	public boolean getPrimaryProfile() { return primaryProfile; }
	public boolean getAutoLogin() { return autoLogin; }
	public ArrayList getGateways() { return gateways; }
	public IMJabberUser getJabberUser(){ return jabberUser; }
	public boolean isLoggedIn() { return isLoggedIn; }
		
	//----------------------------------------------------
	// Setters
	//----------------------------------------------------
	public void setImProfileID( int val ) { imProfileID = val; }
	public void setAccountID( int val ) { accountID = val; }
	public void setName( String val ){ name = val; }
	public void setUsername( String val ){ username = val; }
	public void setPassword( String val ){ password = val; }
	public void setServerName( String val ){ serverName = val; }
	public void setPort( String val ){ port = val; }
	public void setImResource( String val ){ imResource = val; }
	public void setInvisible( boolean val ){ invisible = val; }
	public void setPrimaryProfile( boolean val ){ primaryProfile = val; }
	public void setAutoLogin( boolean val ){ autoLogin = val; }
	public void setGateways( ArrayList val ){ gateways = val; }
	public void setJabberUser( IMJabberUser usr){ jabberUser = usr; }
	public void setIsLoggedIn( boolean loggedIn ){ isLoggedIn = loggedIn; }

	public ImProfile() { }
	

	/**
	 * insert binds its eleven placeholders by position in this order, so adding, removing or
	 * moving a column here means changing insert's bindings to match. The reads look columns up by
	 * name and update names its own columns, so neither depends on this order.
	 */
	public static String columnList = " IM_PROFILE_ID, ACCOUNT_ID, NAME, USERNAME, " + Constants.PASSWORD_COLNAME + ", SERVER_NAME, PORT, IM_RESOURCE, INVISIBLE, PRIMARY_PROFILE, AUTO_LOGIN  ";
	
	
	/***************************************************
	* Constructors
	***************************************************/	
	private ImProfile(ResultSet rset) throws SQLException
	{
		/*
		 * Column positions
		 * 		IM_PROFILE_ID
		 * 		ACCOUNT_ID, 
		 * 		NAME, 
		 * 		USERNAME, 
		 * 		PASSWORD, 
		 * 		SERVER_NAME, 
		 * 		PORT, 
		 * 		IM_RESOURCE, 
		 * 		INVISIBLE, 
		 * 		PRIMARY_PROFILE, AUTO_LOGIN  
		 */
					
		imProfileID 	= rset.getInt("IM_PROFILE_ID");
		accountID 		= rset.getInt("ACCOUNT_ID");
		username		= rset.getString("USERNAME");
		name			= rset.getString("NAME");
		password 		= rset.getString("PASSWORD");
		serverName		= rset.getString("SERVER_NAME");
		port			= rset.getString("PORT"); 
		imResource 		= rset.getString("IM_RESOURCE");
		// The three flags are kept as text and converted through StrLib on the way in and out.
		// setAllToSecondary and updateToPrimary write 'N' and 'Y' literally, so the values StrLib
		// reads and writes have to agree with those literals.
		invisible		= StrLib.stringToBoolean(rset.getString("INVISIBLE"));
		primaryProfile 	= StrLib.stringToBoolean(rset.getString("PRIMARY_PROFILE"));
		autoLogin 		= StrLib.stringToBoolean(rset.getString("AUTO_LOGIN"));
	}

	
	
	/**
	* Finds one ImProfile record from the database by its UID field
	* @param	id		Primary key to the record, IM_PROFILE_ID
	* @return			ImProfile object from the database, null otherwise
	*/
	public static ImProfile readByID(int id) throws SQLException
	{
		// Stays null when no row has the id, so callers must check for null rather than expect an
		// exception.
		ImProfile obj = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer buf = new StringBuffer( 500 );
		
		// Every failure is rethrown as an SQLException that keeps only the original text, not its
		// stack trace. This includes runtime exceptions from mapping the row. The other methods in
		// this class follow the same pattern.
		try
		{
			//Create the sql query statement using stringbuffer
			buf.setLength(0);
			buf.append("SELECT ");
			buf.append(	columnList + " " );
			buf.append("FROM IM_PROFILE "); 
			buf.append("WHERE IM_PROFILE_ID = ? ");
		
			//Get a database connection
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null )
			{ throw new SQLException( "Unable to get database connection!" ); }
	
			//Execute the sql statement
			stmt = con.prepareStatement(buf.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			// IM_PROFILE_ID is the key, so at most one row is expected and only the first is read.
			if ( rs.next() ) obj = new ImProfile(rs);
		}
		catch( Exception e )
		{ throw new SQLException("Find failed in " + CLASSNAME + ".readByID(): " + e.toString()); }
		finally
		{
			// Closed in reverse order of opening, and then the connection goes back to the pool
			// even when the query failed.
			if( rs != null ) { rs.close(); }
			if( stmt != null) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}
	
		return obj;
	}	

	
	/**
	* Finds all the ImProfile records from the database by their AccountID field
	*
	* @param	accountID		Int of AccountID
	* @return			ArrayList of ImProfile objects found from the database, empty if none found
	*/
	public static ArrayList readByAccountID(int accountID) throws SQLException 
	{
		//Create an empty data set
		ArrayList al = new ArrayList();
	
		ImProfile imProfile = null;
	
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		StringBuffer buf = new StringBuffer( 500 );
	
		try 
		{
			//Create the sql query statement using stringbuffer
			buf.setLength(0);
			buf.append("SELECT ");
			buf.append( columnList + " " );
			buf.append("FROM IM_PROFILE ");
			// Ordering by NAME gives callers a name-sorted list. With no matching rows the list is
			// empty, not null.
			buf.append("WHERE ACCOUNT_ID = ? order by NAME");
	
			//Get a database connection
			if ((con = ServiceManager.DBConnManager.getConnection()) == null) 
			{
				throw new SQLException( "Unable to get database connection!" );
			}
	
			//Execute the sql statement and create an arraylist of objects as the result set
			stmt = con.prepareStatement(buf.toString());
			stmt.setInt(1, accountID);
			rs = stmt.executeQuery();
			while (rs.next()) 
			{
				imProfile = new ImProfile(rs);
				al.add(imProfile);
			}
		} 
		catch (Exception e) 
		{
			throw new SQLException("Find failed in " + CLASSNAME + ".readByAccountID(): " + e.toString());
		} 
		finally 
		{
			if (rs != null) { rs.close(); }
			if (stmt != null) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}
	
		return al;
	}

	
	
	
	/**
	 * Add a ImProfile record to the database
	 */
	public void insert() throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		StringBuffer buf = new StringBuffer( 500 );
		
		try
		{
			//Create the sql insert statement using stringbuffer
			buf.setLength(0);
			buf.append("INSERT INTO IM_PROFILE");
			buf.append("(");
			buf.append(	columnList );
			buf.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
	
		
			//Get a database connection
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null )
			{ throw new SQLException( "Unable to get database connection!" ); }
			//Execute the sql statement
			stmt = con.prepareStatement(buf.toString());

			// The id comes from the IM_PROFILE_ID sequence on the same connection and replaces
			// whatever the caller set. After insert returns, the caller reads the new id from this
			// object. It is assigned before executeUpdate, so a failed insert still leaves the
			// drawn id on the object.
			setImProfileID((int) Sequence.getSequence(con,SEQUENCE_NAME));
			
			stmt.setInt(1, getImProfileID());
			stmt.setInt(2, getAccountID());
			// Null strings are bound as typed VARCHAR nulls. The same pattern is used for every
			// text column here and in update.
			if( getName() == null )
			    stmt.setNull( 3, java.sql.Types.VARCHAR);
			else
			    stmt.setString(3, getName());
			if( getUsername() == null )
			    stmt.setNull( 4, java.sql.Types.VARCHAR );
			else
			    stmt.setString(4, getUsername());
			if( getPassword() == null )
			    stmt.setNull( 5, java.sql.Types.VARCHAR );
			else
			    stmt.setString(5, getPassword());
			if( getServerName() == null )
			    stmt.setNull( 6, java.sql.Types.VARCHAR );
			else
			    stmt.setString(6, getServerName());
			if( getPort() == null )
			    stmt.setNull( 7, java.sql.Types.VARCHAR );
			else
			    stmt.setString(7, getPort());
			if( getImResource() == null )
			    stmt.setNull( 8, java.sql.Types.VARCHAR );
			else
			    stmt.setString(8, getImResource());
			stmt.setString(9, StrLib.booleanToString(getInvisible()));
			stmt.setString(10, StrLib.booleanToString(getPrimaryProfile()));
			stmt.setString(11, StrLib.booleanToString(getAutoLogin()));
			stmt.executeUpdate();
		
		}
		catch( Exception e )
		{ throw new SQLException( "Exception caught in " + CLASSNAME + ".insert(): " + e.toString() ); }
		finally
		{
			if( stmt != null ) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}
	
	
	/**
	* Update an ImProfile record on the database, by using the Table Vars
	*/
	public void update() throws SQLException 
	{
		Connection con = null;
		PreparedStatement stmt = null;
		StringBuffer buf = new StringBuffer( 500 );
		int updateCount = 0;
	
		try 
		{
	
			//Create the sql update statement using stringbuffer
			buf.setLength(0);
			buf.append("UPDATE IM_PROFILE ");
			buf.append("SET  ");
			buf.append("     ACCOUNT_ID = ?, ");
			buf.append("     NAME = ?, ");
			buf.append("     USERNAME = ?, ");
			buf.append("     " + Constants.PASSWORD_COLNAME + " = ?, ");
		    buf.append("     SERVER_NAME = ?, ");
			buf.append("     PORT = ?, ");
			buf.append("     IM_RESOURCE = ?, ");
			buf.append("     INVISIBLE = ?, ");
			buf.append("     PRIMARY_PROFILE = ?, ");
			buf.append("     AUTO_LOGIN = ? ");
			buf.append("WHERE IM_PROFILE_ID = ? ");
	
			//Get a database connection
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null )
			{ throw new SQLException( "Unable to get database connection!" ); }

			//Execute the sql statement
			stmt = con.prepareStatement(buf.toString());
			// Parameters follow the SET list, not columnList. ACCOUNT_ID is parameter 1 and the
			// key IM_PROFILE_ID is last, at 11.
			stmt.setInt(1, getAccountID());
			if( getName() == null )
			    stmt.setNull( 2, java.sql.Types.VARCHAR);
			else
			    stmt.setString(2, getName());
			if( getUsername() == null )
			    stmt.setNull( 3, java.sql.Types.VARCHAR );
			else
			    stmt.setString(3, getUsername());
			if( getPassword() == null )
			    stmt.setNull( 4, java.sql.Types.VARCHAR );
			else
			    stmt.setString(4, getPassword());
			if( getServerName() == null )
			    stmt.setNull( 5, java.sql.Types.VARCHAR );
			else
			    stmt.setString(5, getServerName());
			if( getPort() == null )
			    stmt.setNull( 6, java.sql.Types.VARCHAR );
			else
			    stmt.setString(6, getPort());
			if( getImResource() == null )
			    stmt.setNull( 7, java.sql.Types.VARCHAR );
			else
			    stmt.setString(7, getImResource());
			stmt.setString(8, StrLib.booleanToString(getInvisible()));
			stmt.setString(9, StrLib.booleanToString(getPrimaryProfile()));
			stmt.setString(10, StrLib.booleanToString(getAutoLogin()));
			stmt.setInt(11, getImProfileID());
			// The row count is not checked, so updating an id that has no row changes nothing and
			// raises no error.
			stmt.executeUpdate();
	
		} 
		catch (Exception e) 
		{
			throw new SQLException("Exception caught in " + CLASSNAME + ".update(): " + e.toString());
		} 
		finally 
		{
			if (stmt != null) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}
	
	}

	
	/**
	* This method will delete a ImProfile record from the database with the given UID.
	* @param id int of imProfileID
	*/
	public static void deleteByID(int id) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		StringBuffer buf = new StringBuffer( 500 );
		
		try
		{
			//Create the sql delete statement using stringbuffer
			buf.setLength(0);
			buf.append("DELETE FROM IM_PROFILE ");
			buf.append("WHERE IM_PROFILE_ID = ? ");
	
			//Get a database connection
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null )
			{ throw new SQLException( "Unable to get database connection!" ); }
	
			//Execute the sql statement
			stmt = con.prepareStatement(buf.toString());
			stmt.setInt(1,id);
		
			// Deleting an id that has no row is likewise silent.
			stmt.executeUpdate();
		}
		catch( Exception e )
		{ throw new SQLException( "Exception caught in " + CLASSNAME + ".deleteByID(): " + e.toString() ); }
		finally
		{
			if( stmt != null ) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}


	/**
	 * Clears PRIMARY_PROFILE for every profile of the account, first in the database and then on
	 * the ImProfile objects the account holds. account must not be null. If the database update
	 * throws, the in-memory profiles are left untouched.
	 */
	public static void setAllToSecondary( Account account ) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		StringBuffer buf = new StringBuffer(500);
	
		try 
		{
			//   Create the sql update statement using stringbuffer
			buf.setLength(0);
			buf.append("update IM_PROFILE "); 
			buf.append("set PRIMARY_PROFILE = 'N' ");
			buf.append("where ACCOUNT_ID = ?");
	
			// Get a database connection
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null )
			{ throw new SQLException( "Unable to get database connection!" ); }
	
			// Execute the sql statement
			stmt = con.prepareStatement(buf.toString());
			stmt.setInt(1,account.getAccountID());
			stmt.executeUpdate();
		} 
		catch (Exception e) 
		{
			throw new SQLException("Exception caught in " + CLASSNAME + ".setAllToSecondary(): " + e.toString());
		} 
		finally 
		{
			if (stmt != null) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}

		
		ImProfile prof = null;
		// Only profiles already loaded on the account are changed in memory; a null list is
		// skipped.
		ArrayList profiles = account.getIMProfiles(); 
		if( profiles != null )
		{
			// loop through each profile setting it to non primary
			for( int i = 0; i < profiles.size(); i++ )
			{
				prof = (ImProfile) profiles.get(i);
				prof.setPrimaryProfile( false );
			}
			// store the updated profiles back on the account
			account.setIMProfiles( profiles );
		}
	}

	
	/**
	 * Marks only this row primary and leaves the others as they are. Calling setAllToSecondary on
	 * the account first makes this the single primary profile; the reverse order would clear it
	 * again.
	 */
	public void updateToPrimary() throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		StringBuffer buf = new StringBuffer(500);

		// mark this profile as primary in memory as well
		setPrimaryProfile(true);
		
		try 
		{
			//   Create the sql update statement using stringbuffer
			buf.setLength(0);
			buf.append("update IM_PROFILE "); 
			buf.append("set PRIMARY_PROFILE = 'Y' ");
			buf.append("where IM_PROFILE_ID = ?");
	
			// Get a database connection
			if (( con = ServiceManager.DBConnManager.getConnection() ) == null )
			{ throw new SQLException( "Unable to get database connection!" ); }
	
			// Execute the sql statement
			stmt = con.prepareStatement(buf.toString());
			stmt.setInt(1,getImProfileID());
			stmt.executeUpdate();
		} 
		catch (Exception e) 
		{
			throw new SQLException("Exception caught in " + CLASSNAME + ".updateToPrimary(): " + e.toString());
		} 
		finally 
		{
			if (stmt != null) { stmt.close(); }
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}
}
