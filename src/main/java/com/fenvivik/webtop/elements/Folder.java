package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.tasks.UnreadMailCalculator;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class Folder implements java.io.Serializable
{
	private int folderID = -1;
	private int parentID;
	private int accountID;
	private String name;
	private boolean editable;
	private java.lang.String folderType;
	private int sequence;
	private boolean share;
	private String sharePassword;
	private boolean readOnly;
    
	public void setFolderID(int id)
	{
		this.folderID = id;
	}

	public void setParentID(int parent)
	{
		this.parentID = parent;
	}

	public void setAccountID(int account)
	{
		this.accountID = account;
	}

	public void setName(String folderName)
	{
		this.name = folderName;
	}

	public void setEditable(boolean isEditable)
	{
		this.editable = isEditable;
	}

	public void setSequence(int seq)
	{
		this.sequence = seq;
	}

	public void setFolderType(String type)
	{
		this.folderType = type;
	}

	public void setShare(boolean isShared)
	{
		this.share = isShared;
	}

	public void setSharePassword(String password)
	{
		this.sharePassword = password;
	}

	public void setReadOnly(boolean isReadOnly)
	{
		this.readOnly = isReadOnly;
	}

	public int getFolderID()
	{
		return (this.folderID);
	}

	public int getParentID()
	{
		return (this.parentID);
	}

	public int getAccountID()
	{
		return (this.accountID);
	}

	public java.lang.String getName()
	{
		return (this.name);
	}

	public boolean getEditable()
	{
		return (this.editable);
	}

	public java.lang.String getFolderType()
	{
		return (this.folderType);
	}

	public int getSequence()
	{
		return (this.sequence);
	}

	public boolean getShare()
	{
		return (this.share);
	}

	public java.lang.String getSharePassword()
	{
		return (this.sharePassword);
	}

	public boolean getReadOnly()
	{
		return (this.readOnly);
	}

	public static final String columnList = new StringBuffer().append(" FOLDER_ID, PARENT_ID, ACCOUNT_ID, NAME, EDITABLE, FOLDER_TYPE, ")
		.append(Constants.SEQUENCE_NAME).append(", SHARED, SHARED_PASSWORD, READ_ONLY ").toString();
	
	/*
	* get folder aggregate stats.
	*/
	public FolderStats getFolderStats() throws SQLException
	{
		if (this.folderType.equals("E")) {
			if (this.folderID == -999) {
				return FolderStats.readEmailSearch(this.accountID);
			} else {
				return FolderStats.readEmail(this.folderID);
			}
		} else {
			return FolderStats.read(this.folderID);
		}
	}

	/*
	* Read folder information.
	*/
	public static Folder read(int id) throws SQLException
	{
		Connection con = null;
		Folder fld = null;
		
		fld = (Folder)CacheManager.get("folder", new Integer(id));
		if (fld != null) {
			return fld;
		}

		String SQL = new StringBuffer().append("select ").append(columnList).append(" from FOLDER where FOLDER_ID = ?").toString();

		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			
			ResultSet rset = stmt.executeQuery();
			if(rset.next())
			{
				fld = new Folder();
				fld.setFolderID(rset.getInt(1));
				fld.setParentID(rset.getInt(2));
				fld.setAccountID(rset.getInt(3));
				fld.setName(rset.getString(4));
				fld.setEditable(StrLib.stringToBoolean(rset.getString(5)));
				fld.setFolderType(rset.getString(6));
				fld.setSequence(rset.getInt(7));
				fld.setShare(StrLib.stringToBoolean(rset.getString(8)));
				fld.setSharePassword(rset.getString(9));
				fld.setReadOnly(StrLib.stringToBoolean(rset.getString(10)));
			}
			rset.close();
			stmt.close();			
			CacheManager.addObject("folder", new Integer(id), fld);
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.read() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return fld;
	}

	public static Folder readFolderByName(int accountID, String name) throws SQLException
	{
		Connection con = null;
		Folder fld = null;
		
		fld = (Folder)CacheManager.get("name-folder", new StringBuffer().append(accountID).append("").append("-").append(name).toString());
		if (fld != null) {
			return fld;
		}

		String SQL = new StringBuffer().append("select ").append(columnList).append(" from FOLDER where NAME = ? and ACCOUNT_ID = ? order by FOLDER_ID").toString();

		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setString(1, name);
			stmt.setInt(2, accountID);
			
			ResultSet rset = stmt.executeQuery();
			if(rset.next())
			{
				fld = new Folder();
				fld.setFolderID(rset.getInt(1));
				fld.setParentID(rset.getInt(2));
				fld.setAccountID(rset.getInt(3));
				fld.setName(rset.getString(4));
				fld.setEditable(StrLib.stringToBoolean(rset.getString(5)));
				fld.setFolderType(rset.getString(6));
				fld.setSequence(rset.getInt(7));
				fld.setShare(StrLib.stringToBoolean(rset.getString(8)));
				fld.setSharePassword(rset.getString(9));
				fld.setReadOnly(StrLib.stringToBoolean(rset.getString(10)));
			}
			rset.close();
			stmt.close();
			CacheManager.addObject("name-folder", new StringBuffer().append(accountID).append("").append("-").append(name).toString(), fld);
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.readFolderByName() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return fld;
	}

	public static Folder readAccountFolder(Account account) throws SQLException
	{
		Connection con = null;
		Folder fld = null;
		
		fld = (Folder)CacheManager.get("acct-folder",account.getUsername() );
		if (fld != null) {
			return fld;
		}

		String SQL = new StringBuffer().append("select ").append(columnList)
						.append(" from FOLDER where ACCOUNT_ID = ? ")
						.append(" and NAME = ? and PARENT_ID is null").toString();

		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, account.getAccountID());
			stmt.setString(2, account.getUsername());
			
			ResultSet rset = stmt.executeQuery();
			if(rset.next())
			{
				fld = new Folder();
				fld.setFolderID(rset.getInt(1));
				fld.setParentID(rset.getInt(2));
				fld.setAccountID(rset.getInt(3));
				fld.setName(rset.getString(4));
				fld.setEditable(StrLib.stringToBoolean(rset.getString(5)));
				fld.setFolderType(rset.getString(6));
				fld.setSequence(rset.getInt(7));
				fld.setShare(StrLib.stringToBoolean(rset.getString(8)));
				fld.setSharePassword(rset.getString(9));
				fld.setReadOnly(StrLib.stringToBoolean(rset.getString(10)));
			}
			rset.close();
			stmt.close();			
			CacheManager.addObject("acct-folder", account.getUsername(), fld);
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.read() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		return fld;
	}

	public static ArrayList readChildren(int id) throws SQLException 
	{
		Connection con = null;
		String SQL = new StringBuffer().append("select ").append(columnList)
			.append(new StringBuffer().append(" from FOLDER where PARENT_ID = ? order by ")
			.append(Constants.SEQUENCE_NAME).append(", NAME").toString()).toString();
		
		ArrayList children = new ArrayList();
		
		try 
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null )
			{
				throw new SQLException("Unable to get database connection!");
			}
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			ResultSet rset = stmt.executeQuery();
			Folder f;
			while (rset.next()) 
			{
				f = new Folder();
				f.setFolderID(rset.getInt(1));
				f.setParentID(rset.getInt(2));
				f.setAccountID(rset.getInt(3));
				f.setName(rset.getString(4));
				f.setEditable(StrLib.stringToBoolean(rset.getString(5)));
				f.setFolderType(rset.getString(6));
				f.setSequence(rset.getInt(7));
				f.setShare(StrLib.stringToBoolean(rset.getString(8)));
				f.setSharePassword(rset.getString(9));
				f.setReadOnly(StrLib.stringToBoolean(rset.getString(10)));
				children.add(f);
			}
			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.readChildren() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}	
		
		return children; 
	}
	
	public static ArrayList readAllByAccountId(int accountId, String folderType) throws SQLException 
	{
		Connection con = null;
		String SQL = new StringBuffer().append("select ").append(columnList)
			.append(" from FOLDER where ACCOUNT_ID = ? ")
			.append("  and FOLDER_TYPE = ? ")
			.append(new StringBuffer().append("order by ")
			.append(Constants.SEQUENCE_NAME).append(", NAME").toString()).toString();
		
		ArrayList children = new ArrayList();
		
		try 
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null )
			{
				throw new SQLException("Unable to get database connection!");
			}
			
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, accountId);
			stmt.setString(2, folderType);
			ResultSet rset = stmt.executeQuery();
			Folder f;
			while (rset.next()) 
			{
				f = new Folder();
				f.setFolderID(rset.getInt(1));
				f.setParentID(rset.getInt(2));
				f.setAccountID(rset.getInt(3));
				f.setName(rset.getString(4));
				f.setEditable(StrLib.stringToBoolean(rset.getString(5)));
				f.setFolderType(rset.getString(6));
				f.setSequence(rset.getInt(7));
				f.setShare(StrLib.stringToBoolean(rset.getString(8)));
				f.setSharePassword(rset.getString(9));
				f.setReadOnly(StrLib.stringToBoolean(rset.getString(10)));
				children.add(f);
			}
			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.readAllByAccountId() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}	
		
		return children; 
	}
	
	
	public int getUnreadElementCount() throws SQLException
	{
		Connection con = null;
		int count = 0;
		
		String SQL = new StringBuffer().append("select count(*) from ELEMENT where FOLDER_ID = ? and HAS_READ = 'N'").toString();
		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, this.folderID);				

			ResultSet rset = stmt.executeQuery();			
			if (rset.next()) {
				count = rset.getInt(1);
			}
			
			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.getUnreadElementCount() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}		
		
		return count;
	}
    
	public int getUnreadEmailCount() 
	{		
		return UnreadMailCalculator.getUnreadEmailCount(this.getAccountID(), this.getFolderID());
	}

	public static Folder readParent(int id) throws SQLException 
	{
		Folder thisFolder = Folder.read(id);
		return read(thisFolder.getParentID());
	}


	public static ArrayList readSharedFolders(int folderID) throws SQLException
	{
		Connection con = null;
		ArrayList al = new ArrayList();
		StringBuffer SQL = new StringBuffer().append("select FOLDER_ID, NAME ")
						.append(" from FOLDER where SHARED = 'Y' ");
		if (folderID == -1) {
			SQL.append(" and PARENT_ID is null");
		} else {
			SQL.append(" and PARENT_ID = ?");
		}
		SQL.append(" order by ").append(Constants.SEQUENCE_NAME).append(", NAME");
		
		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL.toString());
			if (folderID != -1) {
				stmt.setInt(1, folderID);
			}
			ResultSet rset = stmt.executeQuery();
			while(rset.next())
			{
				Folder f = new Folder();
				f.setFolderID(rset.getInt(1));
				f.setName(rset.getString(2));
				al.add(f);
			}
			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.readSharingUsers() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}	
		return al;
	}


	public static Folder readSharedFolder(int folderID) throws SQLException
	{
		Connection con = null;
		Folder f = null;
		String SQL = new StringBuffer().append("select ").append(columnList)
						.append(" from FOLDER where FOLDER_ID = ? and SHARED = 'Y'").toString();
		
		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL.toString());
			stmt.setInt(1, folderID);
			ResultSet rset = stmt.executeQuery();
			if (rset.next())
			{
				f = new Folder();
				f.setFolderID(rset.getInt(1));
				f.setParentID(rset.getInt(2));
				f.setAccountID(rset.getInt(3));
				f.setName(rset.getString(4));
				f.setEditable(StrLib.stringToBoolean(rset.getString(5)));
				f.setFolderType(rset.getString(6));
				f.setSequence(rset.getInt(7));
				f.setShare(StrLib.stringToBoolean(rset.getString(8)));
				f.setSharePassword(rset.getString(9));
				f.setReadOnly(StrLib.stringToBoolean(rset.getString(10)));
			}
			rset.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.readSharedFolder() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}	
		return f;
	}

	public void insert() throws SQLException
	{
		Connection con = null;
		String SQL = new StringBuffer().append("insert into FOLDER (").append(columnList).append(") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
		
		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			PreparedStatement stmt = con.prepareStatement(SQL);
			this.setFolderID((int)Sequence.getSequence(con, "FOLDER_ID"));
			stmt.setInt(1, this.getFolderID());
			if (this.getParentID() == 0) {
				stmt.setNull(2, Types.INTEGER);
			} else {
				stmt.setInt(2, this.getParentID());
			}
			stmt.setInt(3, this.getAccountID());
			stmt.setString(4, this.getName());
			stmt.setString(5, StrLib.booleanToString(this.getEditable()));
			stmt.setString(6, this.getFolderType());
			stmt.setInt(7, this.getSequence());
			stmt.setString(8, StrLib.booleanToString(this.getShare()));
			stmt.setString(9, this.getSharePassword());
			stmt.setString(10, StrLib.booleanToString(this.getReadOnly()));
			stmt.executeUpdate();
			stmt.close();
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.insert() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	public void update() throws SQLException
	{
		Connection con = null;
		String SQL = new StringBuffer().append("update FOLDER set PARENT_ID = ?, ")
						.append("                  ACCOUNT_ID = ?, ")
						.append("                  NAME = ?, ")
						.append("                  EDITABLE = ?, ")
						.append("                  FOLDER_TYPE = ?, ")
						.append(new StringBuffer().append("                  ").append(Constants.SEQUENCE_NAME).append(" = ?, ").toString())
						.append("                  SHARED = ?, ")
						.append("                  SHARED_PASSWORD = ?, ")
						.append("                  READ_ONLY = ? ")
						.append("where FOLDER_ID = ?").toString();

		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			// the stored row, read past the cache, gives the name the folder is cached under
			CacheManager.remove("folder", new Integer(this.getFolderID()));
			Folder old = read(this.getFolderID());
			PreparedStatement stmt = con.prepareStatement(SQL);
			if (this.getParentID() == 0) {
				stmt.setNull(1, Types.INTEGER);
			} else {
				stmt.setInt(1, this.getParentID());
			}
			stmt.setInt(2, this.getAccountID());
			stmt.setString(3, this.getName());
			stmt.setString(4, StrLib.booleanToString(this.getEditable()));
			stmt.setString(5, this.getFolderType());
			stmt.setInt(6, this.getSequence());
			stmt.setString(7, StrLib.booleanToString(this.getShare()));
			stmt.setString(8, this.getSharePassword());
			stmt.setString(9, StrLib.booleanToString(this.getReadOnly()));
			stmt.setInt(10, this.getFolderID());
			stmt.executeUpdate();
			stmt.close();
			CacheManager.remove("folder", new Integer(this.getFolderID()));
			CacheManager.remove("name-folder", new StringBuffer().append(this.getAccountID()).append("").append("-").append(this.getName()).toString());
			if (old != null) {
				CacheManager.remove("name-folder", new StringBuffer().append(old.getAccountID()).append("").append("-").append(old.getName()).toString());
				CacheManager.remove("acct-folder", old.getName());
			}
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.update() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	public static void delete(int id) throws SQLException
	{
		Connection con = null;
		String SQL = "delete from FOLDER where FOLDER_ID = ?";

		try
		{
			if((con = ServiceManager.DBConnManager.getConnection()) == null)
			{
				throw new SQLException("Unable to get database connection!");
			}
			Folder folder = read(id);
			PreparedStatement stmt = con.prepareStatement(SQL);
			stmt.setInt(1, id);
			stmt.executeUpdate();
			stmt.close();
			CacheManager.remove("folder", new Integer(id));
			CacheManager.remove("name-folder",new StringBuffer().append(folder.getAccountID()).append("").append("-").append(folder.getName()).toString());
		}
		catch(SQLException e)
		{
			throw new SQLException(new StringBuffer().append("SQL Error in Folder.delete() .").append(e.getMessage()).toString());
		}
		finally
		{
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
	}

}
