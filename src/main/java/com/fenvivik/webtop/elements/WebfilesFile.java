/*
 * Reads and writes rows of the ELEMENT table as WebfilesFile objects. readByFolderID returns one
 * sorted page of a folder's elements, optionally only the shared ones, and fills the caller's
 * PagingData with the shown range and the totals. readByFolderIDExplorer returns every element of
 * a folder with no paging or ordering. insert stores this object's fields and a binary stream as a
 * new row whose id comes from a sequence. Each method takes a connection from
 * ServiceManager.DBConnManager, frees it in finally, and rethrows any SQLException as a new one
 * naming the method.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.PagingData;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.utility.Sequence;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Instances act both as row data and as the object that runs the queries; the read methods build a
 * fresh WebfilesFile for each row, while insert uses the fields already set on this.
 */
public class WebfilesFile extends TopElement implements Element {
    
    // read by folderID
	public ArrayList readByFolderID(int folderID, PagingData pg, String sortField, String sortDir, boolean onlyShared) throws SQLException {
	    Connection con = null;
		String query = new String();
	    ArrayList al = new ArrayList();
	    
	    try {
	      con = ServiceManager.DBConnManager.getConnection();
		  if (con == null) {
		      throw new SQLException("Connection not available");
		  }
	      
	      // create query
	      StringBuffer str = new StringBuffer()
	        .append("select ")
	        .append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, ")
	        .append(" ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ")
	        .append(" ERROR_MSG, ")
	        .append(" SHARED, SHARED_PASSWORD, READ_ONLY ")
	        .append("from ELEMENT where FOLDER_ID = ? ");
	      // Only rows whose SHARED column is exactly 'Y' pass this filter.
	      if (onlyShared) {
	      	str.append(" and SHARED = 'Y' ");
	      }
		  // only plain column names and ASC/DESC are put into the order by clause
		  if (sortField == null || !sortField.matches("[A-Za-z0-9_.]+")) {
		      // A null sortField, or one holding anything beyond letters, digits, underscore and
		      // dot, falls back to NAME; for example "NAME desc" has a space, fails the pattern
		      // and gives " order by NAME".
		      query = str.append(" order by NAME").toString();
		  } else {
		      // sortDir is appended only when it is ASC or DESC in any case, otherwise nothing,
		      // leaving the database's default ascending order; "ELEMENT_DATE" with "desc" gives "
		      // order by ELEMENT_DATE desc".
		      query = str.append(" order by ")
		          .append(sortField)
		          .append(" ")
		          .append(("ASC".equalsIgnoreCase(sortDir) || "DESC".equalsIgnoreCase(sortDir)) ? sortDir : "")
		          .toString();
		  }
	      
	      // A scrollable result set is needed so absolute() can jump to the first row of the page
	      // and last() can reach the end to count rows.
	      PreparedStatement stmt = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	      stmt.setInt(1, folderID);
	      ResultSet rset = stmt.executeQuery();
	      
		  //position rset to current page num
		  pg.setDisplayNumFrom(((pg.currentPage-1)*pg.getDisplayNumRows())+1);
		  // DisplayNumTo is first an exclusive bound: page 3 with 10 rows per page gives from = 21
		  // and to = 31, so the loop reads rows 21 to 30.
		  pg.setDisplayNumTo(pg.getDisplayNumFrom()+pg.getDisplayNumRows());
		  int i = pg.getDisplayNumFrom();
		  
	      // absolute() returns false when the start row lies past the end or the result is empty,
	      // leaving al empty.
	      if (rset.absolute(pg.getDisplayNumFrom())) {
	          for (; i < (pg.getDisplayNumTo()); i++) {
		          WebfilesFile e = new WebfilesFile();
		          // set attribute values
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
		          // add object to al
		          al.add(e);
		          // Stops early when the rows run out: with 25 rows and page 3 of 10, rows 21 to
		          // 25 are read, next() fails after row 25 and al holds 5 objects.
		          if (!rset.next()) break;
		      }
		  }
		  // set paging data
		  pg.setDisplayNumTo(pg.getDisplayNumFrom() + al.size() - 1);
		  // DisplayNumTo has just been reset to the last row read, from + size - 1 (21 + 5 - 1 =
		  // 25, or from - 1 on an empty page); moving to the last row makes getRow() the total row
		  // count.
		  rset.last();
		  pg.setTotalRows(rset.getRow());
		  // Ceiling division: 25 rows at 10 per page gives 2, and the remainder 5 adds a third
		  // page; 0 rows gives 0 pages.
		  pg.setTotalPages(pg.getTotalRows() / pg.getDisplayNumRows());
		  if( (pg.getTotalRows() % pg.getDisplayNumRows()) > 0) {
		      pg.setTotalPages( pg.getTotalPages() + 1 );
		  }
		  
	      rset.close();
	      stmt.close();
	      
	    } catch( SQLException e ) {
	      // Only the message text of the caught exception is carried into the new one.
	      throw new SQLException("SQL Error in WebFiles.readByFolderID: " + e.getMessage());
	    } finally {
	      // Runs on success and on failure, including when con is still null.
	      ServiceManager.DBConnManager.freeConnection(con);
	    }    
      return al;
  	}
  //read by FOLDERID for explorer tree
	public ArrayList readByFolderIDExplorer(int folderID) throws Exception {
	    Connection con = null;
		String query = new String();
	    ArrayList al = new ArrayList();
	    
	    try {
	      con = ServiceManager.DBConnManager.getConnection();
		  if (con == null) {
		      throw new SQLException("Connection not available");
		  }
	      
	      // create query
	      query = new StringBuffer()
	        .append("select ")
	        .append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, ")
	        .append(" ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ")
	        .append(" ERROR_MSG, ")
	        .append(" SHARED, SHARED_PASSWORD, READ_ONLY ")
	        .append("from ELEMENT where FOLDER_ID = ?")
	        .toString();
		
	      // No ORDER BY and no shared filter here, so rows come back in whatever order the
	      // database gives and a plain forward-only cursor is enough.
	      PreparedStatement stmt = con.prepareStatement(query);
	      stmt.setInt(1, folderID);
	      ResultSet rset = stmt.executeQuery();
	      
	      // Each row maps to a new object with the same column order as readByFolderID.
	      while (rset.next()) {
	          WebfilesFile e = new WebfilesFile();
	          // set attribute values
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
	          // add object to al
	          al.add(e);
	      }
	      
	      rset.close();
	      stmt.close();
	      
	    } catch( SQLException e ) {
	      throw new SQLException("SQL Error in WebfilesFile.readByFolderIDExplorer: " + e.getMessage());
	    } finally {
	      ServiceManager.DBConnManager.freeConnection(con);
	    }    
      return al;
  	}

    // insert method
	public void insert(InputStream inputStream) throws Exception {
	    Connection con = null;
		String query = new String();
	    
	    try {
	      con = ServiceManager.DBConnManager.getConnection();
		  if (con == null) {
		      throw new SQLException("Connection not available");
		  }
	      
		  // get value for ELEMENT_ID
		  this.setElementID( new Long(Sequence.getSequence(con, "ELEMENT_ID")).intValue() );
		  
	      // insert query
	      query = new StringBuffer()
	        .append("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ")
	        .append(" ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) ")
	        .append("         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
	        .toString();
		  	
	      // By now this object's element id has been set from the ELEMENT_ID sequence, narrowed
	      // from long to int, so the caller can read the new row's id after insert returns.
	      PreparedStatement stmt = con.prepareStatement(query);
	      stmt.setInt(1, this.getElementID());
	      stmt.setInt(2, this.getFolderID());
	      // A missing element type is stored as NULL rather than failing on a null reference.
	      if (this.getElementType() == null) {
	        stmt.setNull(3, java.sql.Types.INTEGER);
	      } else {
	        stmt.setInt(3, this.getElementType().getElementTypeID());
	      }
	      stmt.setInt(4, this.getAccountID());
	      stmt.setString(5, this.getName());
	      // The stream length is the element size narrowed to int, so the size must fit in an int
	      // for the byte count to match.
	      stmt.setBinaryStream(6, inputStream, (int)this.getElementSize());
	      stmt.setLong(7, this.getElementSize());
	      // getElementDate() must be set before insert, since its millisecond value is read
	      // directly.
	      stmt.setTimestamp(8, new Timestamp((this.getElementDate()).getTime()));
	      stmt.setString(9, this.getSender());
	      // New rows are always stored as read, with no attachments and a NULL error message,
	      // whatever this object's own fields hold.
	      stmt.setString(10, StrLib.booleanToString(true));
	      stmt.setString(11, StrLib.booleanToString(false));
	      stmt.setNull(12, java.sql.Types.VARCHAR);
	      stmt.setString(13, StrLib.booleanToString(this.getShare()));
	      // A null share password is stored as SQL NULL.
	      if (this.getSharePassword() == null) {
	        stmt.setNull(14, java.sql.Types.VARCHAR);
	      } else {
	        stmt.setString(14, this.getSharePassword());
	      }
	      stmt.setString(15, StrLib.booleanToString(this.getReadOnly()));

		  stmt.executeUpdate();
	      stmt.close();
		  // The caller's stream is closed here once the row is written, so it cannot be reused
		  // afterwards.
		  inputStream.close();
	      
	    } catch( SQLException e ) {
	      throw new SQLException("SQL Error in WebfilesFile.insert: " + e.getMessage());
	    } finally {
	      ServiceManager.DBConnManager.freeConnection(con);
	    }    
  	}

}
