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

/**
 * This is the reminder class.  It represents a note from the user.  It is stored in the database
 * under the element category.
 */

public class Reminder extends TopElement implements Element {

   /**
    * Only read() fills this from REMINDER_FREQUENCY. The reminders built by readByFolderID and
    * readUpcoming leave it null.
    */
   private ReminderFrequency frequency;

   public void setFrequency(ReminderFrequency f) {
      this.frequency = f;
   }
   
   public ReminderFrequency getFrequency() {
      return frequency;
   }
   
   /**
    * This method will read a record from element depending on folder id and store it into the elements array.
    * All the columns that reside in element are read except the ELEMENT_DATA column.
    * @param folderID Integer primary key folder identifier for a File Element.
    * @param pg A PagingData object with paging information.
    * @param sortField A string with the field to sort.
    * @param sortDir A string with the sort direction either asc or desc.
    * @param onlyShared A boolean to determine whether or not to show only shared files.
    * @return An ArrayList with Reminder elements.
    * @throws SQLException
    */
   public ArrayList readByFolderID(int folderID, PagingData pg, String sortField, String sortDir, boolean onlyShared) throws SQLException {
      // Reads one page of the folder's elements. pg must not be null, and its displayNumRows must
      // be above zero because the page count divides by it. On return pg holds the first and last
      // row numbers shown, counting from 1, along with the total rows and pages.
      Connection con = null;
      String query = new String();
      ArrayList al = new ArrayList();

      try {

         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         
         StringBuffer sql = new StringBuffer()
         .append("select ")
         .append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, " + 
                 " ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, " + "  SHARED, SHARED_PASSWORD, READ_ONLY ")
         .append("from ELEMENT where FOLDER_ID = ? ");
         
         if (onlyShared) {
            sql.append(" and SHARED = 'Y' ");
         }
         
         // The sort field and direction are spliced into the SQL text because an order by column
         // cannot be bound as a parameter. Both are checked here, and a bad value is refused
         // before any statement is prepared.
         if (!isColumnName(sortField)) {
            throw new SQLException("Invalid sort field: " + sortField);
         }
         // The direction must be non-null and be either empty, "asc" or "desc" in any case. An
         // empty value leaves the database's default order.
         if (sortDir == null || !(sortDir.length() == 0 || sortDir.equalsIgnoreCase("asc") || sortDir.equalsIgnoreCase("desc"))) {
            throw new SQLException("Invalid sort direction: " + sortDir);
         }

         query = sql.append(" order by ").
         append(sortField).append(" ").
         append(sortDir).toString();

         // A scrollable result is needed because absolute() and last() below jump straight to row
         // positions.
         PreparedStatement stmt = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
         stmt.setInt(1, folderID);

         ResultSet rset = stmt.executeQuery();

         // Row numbers count from 1. With currentPage 3 and 10 rows per page, from is 21 and to is
         // 31; to is an exclusive bound while reading.
         pg.setDisplayNumFrom((pg.currentPage - 1) * pg.getDisplayNumRows() + 1);
         pg.setDisplayNumTo(pg.getDisplayNumFrom() + pg.getDisplayNumRows());

         int i = pg.getDisplayNumFrom();
         // absolute() returns false when the first wanted row lies past the end, and the list then
         // stays empty.
         if (rset.absolute(pg.getDisplayNumFrom())) {
            // Reads at most displayNumRows rows and stops early when the result runs out.
            while (i < pg.getDisplayNumTo()) {
               Reminder e = new Reminder();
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
               if (!rset.next()) {
                  break;
               }
               i++;
            }
         }

         // Turns the bound into the last row actually read, inclusive. A full page gives 21 + 10 -
         // 1 = 30, four remaining rows give 21 + 4 - 1 = 24, and no rows give 20.
         pg.setDisplayNumTo(pg.getDisplayNumFrom() + al.size() - 1);

         // The number of the last row is the total for the whole query, not just this page. An
         // empty result gives 0.
         rset.last();
         pg.setTotalRows(rset.getRow());
         // Rounds up. For 25 rows at 10 per page, 25 / 10 = 2, plus 1 for the remainder, gives 3
         // pages.
         pg.setTotalPages(pg.getTotalRows() / pg.getDisplayNumRows());
         if ((pg.getTotalRows() % pg.getDisplayNumRows()) > 0) {
            pg.setTotalPages(pg.getTotalPages() + 1);
         }
         rset.close();
         stmt.close();
      } catch (SQLException e) {
         // Only the message is kept. The SQL state and cause of the original exception are not
         // carried into the new one.
         throw new SQLException("SQL Error in TopElement.readByFolderID: " + e.getMessage());
      } finally {
         // Runs on every path, including when getConnection returned null, in which case
         // freeConnection receives null.
         ServiceManager.DBConnManager.freeConnection(con);
      }
      return al;
   }

   /**
    * This method will read the upcoming reminders of an account, ordered by their start date.
    * One time reminders that have not run yet and recurring reminders whose end date has not
    * passed are returned.
    * @param accountID The account whose reminders are read.
    * @param numToRead The maximum number of reminders to read.
    * @return An ArrayList with the reminder elements.
    * @throws SQLException
    */
   public static ArrayList readUpcoming(int accountID, int numToRead) throws SQLException {
      // Returns up to numToRead reminders of the account in start date order; zero or less gives
      // an empty list. The join drops elements that have no REMINDER_FREQUENCY row, and reminder
      // types other than the two matched here are never returned.
      Connection con = null;
      String query = new String();
      ArrayList al = new ArrayList();

      try {

         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         
         StringBuffer sql = new StringBuffer()
         .append("select ")
         .append(" E.ELEMENT_ID, E.FOLDER_ID, E.ELEMENT_TYPE_ID, E.ACCOUNT_ID, E.NAME, " + 
                 " E.ELEMENT_SIZE, E.ELEMENT_DATE, E.SENDER, E.HAS_READ, E.HAS_ATTACHMENTS, E.ERROR_MSG, " + 
                 " E.SHARED, E.SHARED_PASSWORD, E.READ_ONLY ")
         .append("from ELEMENT E, REMINDER_FREQUENCY R ")
         .append("where E.ELEMENT_ID = R.ELEMENT_ID ")
         .append("  and E.ACCOUNT_ID = ? ")
         .append("  and ((R.LAST_RUN_DATE is null and R.REMINDER_TYPE = ?) or ")
         .append("       (R.END_DATE >= ? and R.REMINDER_TYPE = ?))")
         .append(" order by R.START_DATE");

         PreparedStatement stmt = con.prepareStatement(sql.toString());
         // The cutoff uses the application server's clock, not the database's.
         Timestamp now = new Timestamp(System.currentTimeMillis());
         stmt.setInt(1, accountID);
         // A one-time reminder is included while it has never run, and a recurring one while its end
         // date is now or later.
         stmt.setString(2, ReminderFrequency.ONE_TIME_OCCURANCE);
         stmt.setTimestamp(3, now);
         stmt.setString(4, ReminderFrequency.RECURRING_REMINDER);

         ResultSet rset = stmt.executeQuery();

         // The limit is applied while reading, so the query still selects every matching row.
         for (int i=0; i<numToRead; i++) {
            
            if (!rset.next())
               break;
               
            Reminder e = new Reminder();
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
      } catch (SQLException e) {
         throw new SQLException("SQL Error in Reminder.readUpcoming: " + e.getMessage());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
      return al;
   }
   
   public ArrayList readSharedByFolderID(int folderID, PagingData pg, String sortField, String sortDir) throws SQLException {
      return null;
   }

   /**
    * Accepts only a non-empty name made of ASCII letters, digits and underscores that does not
    * start with a digit. This keeps the order by clause to a single identifier; whether the column
    * exists is left to the database.
    */
   private static boolean isColumnName(String name) {
      if (name == null || name.length() == 0 || (name.charAt(0) >= '0' && name.charAt(0) <= '9')) {
         return false;
      }
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * This method will read a record from element and store it into the object variables.
    * All the columns that reside in element are read including the element data.
    * @throws SQLException
    */
   public void read() throws SQLException {
      // Loads the element whose id is already set on this object. When no row matches, the object
      // is left unchanged and no error is raised.
      Connection con = null;
      String query = new String();

      try {

         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         query = new StringBuffer()
         .append("select ")
         .append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME, " + 
                 " ELEMENT_SIZE, ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, " + 
                 "  SHARED, SHARED_PASSWORD, READ_ONLY ")
         .append(", ").append("ELEMENT_DATA ")
         .append(" from ELEMENT where ELEMENT_ID = ?")
         .toString();

         PreparedStatement stmt = con.prepareStatement(query);
         stmt.setInt(1, this.getElementID());

         ResultSet rset = stmt.executeQuery();
         if (rset.next()) {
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
            // ELEMENT_DATA must not be null here. The bytes are decoded with the platform default
            // charset, the same one insert and update use to encode the note, so both sides must
            // change together.
            setElementData(new String(rset.getBytes(15)));
            
            // Read on a second connection while this one is still held. The field is set to null
            // when the element has no frequency row.
            setFrequency(ReminderFrequency.readByElementID(this.getElementID()));
         }

         rset.close();
         stmt.close();
      } catch (SQLException e) {
         throw new SQLException("SQL Error in Reminder.read: " + e.getMessage());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }

   /**
    * This method will insert a record into the element table depending on the values in the instance variables.
    * @param note The contents of the document parameter.
    * @throws Exception
    */
   public void insert(String note) throws Exception {
      // Inserts a new element under a freshly drawn id. The note and the element date must not be
      // null. ELEMENT_SIZE is written from the field, not from the note's length.
      Connection con = null;
      String query = new String();

      try {

         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         // The id is stored on the object before the insert so the caller can use it afterwards,
         // for example to link a ReminderFrequency. It stays set even when the insert fails. The
         // sequence value is narrowed from long to int.
         setElementID(new Long(Sequence.getSequence(con, "ELEMENT_ID")).intValue());
         query = new StringBuffer()
         .append("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ")
         .append(" ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, " + 
                 "SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) ")
         .append("         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
         .toString();

         PreparedStatement stmt = con.prepareStatement(query);
         stmt.setInt(1, this.getElementID());
         stmt.setInt(2, this.getFolderID());
         if (this.getElementType() == null)
            stmt.setNull(3, Types.INTEGER);
         else
            stmt.setInt(3, this.getElementType().getElementTypeID());
         stmt.setInt(4, this.getAccountID());
         stmt.setString(5, this.getName());
         // convert String document contents to input stream
         byte[] byteArray = note.getBytes();
         ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
         // The length passed is the byte count, which differs from the character count for
         // non-ASCII text.
         stmt.setBinaryStream(6, inStream, byteArray.length);
         stmt.setLong(7, this.getElementSize());
         stmt.setTimestamp(8, new Timestamp(this.getElementDate().getTime()));
         stmt.setString(9, this.getSender());
         stmt.setString(10, StrLib.booleanToString(this.getHasRead()));
         stmt.setString(11, StrLib.booleanToString(this.getHasAttachments()));
         if (this.getErrorMsg() == null)
            stmt.setNull(12, Types.VARCHAR);
         else
            stmt.setString(12, this.getErrorMsg());
         stmt.setString(13, StrLib.booleanToString(this.getShare()));
         if (this.getSharePassword() == null)
            stmt.setNull(14, Types.VARCHAR);
         else
            stmt.setString(14, this.getSharePassword());
         stmt.setString(15, StrLib.booleanToString(this.getReadOnly()));

         stmt.executeUpdate();

         stmt.close();
      } catch (SQLException e) {
         throw new SQLException("SQL Error in Reminder.insert: " + e.getMessage());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }

   /**
    * This method will update a record in the element table depending on the values in the instance variables.
    * @param note The contents of the document parameter.
    * @throws Exception
    */
   public void update(String note) throws Exception {
      // Rewrites every column of the row whose ELEMENT_ID matches this object. When none matches,
      // nothing changes and no error is raised. The REMINDER_FREQUENCY row is not touched.
      Connection con = null;

      try {
         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         String query = "update ELEMENT set " +
                 "FOLDER_ID    = ?, " +
                 "                   ELEMENT_TYPE_ID = ?, " + 
                 "                   ACCOUNT_ID   = ?, " +
                 "                   NAME         = ?, " +                 
                 "                   ELEMENT_DATA = ?, " +
                 "                   ELEMENT_SIZE         = ?, " +
                 "                   ELEMENT_DATE = ?, " +
                 "                   SENDER         = ?, " +
                 "                   HAS_READ     = ?, " + 
                 "                   HAS_ATTACHMENTS = ?, " + 
                 "                   ERROR_MSG    = ?, " +
                 "                   SHARED = ?, " +
                 "                   SHARED_PASSWORD = ?, " +
                 "                   READ_ONLY = ? " + 
                 " where ELEMENT_ID = ? ";

         PreparedStatement stmt = con.prepareStatement(query);
         stmt.setInt(1, this.getFolderID());
         if (this.getElementType() == null)
            stmt.setNull(2, Types.INTEGER);
         else
            stmt.setInt(2, this.getElementType().getElementTypeID());
         stmt.setInt(3, this.getAccountID());
         stmt.setString(4, this.getName());

         // convert String document contents to input stream
         byte[] byteArray = note.getBytes();
         ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
         stmt.setBinaryStream(5, inStream, byteArray.length);
         
         stmt.setLong(6, this.getElementSize());
         stmt.setTimestamp(7, new Timestamp(this.getElementDate().getTime()));
         stmt.setString(8, this.getSender());
         stmt.setString(9, StrLib.booleanToString(this.getHasRead()));
         stmt.setString(10, StrLib.booleanToString(this.getHasAttachments()));
         stmt.setString(11, this.getErrorMsg());
         stmt.setString(12, StrLib.booleanToString(this.getShare()));
         if (this.getSharePassword() == null)
            stmt.setNull(13, Types.VARCHAR);
         else
            stmt.setString(13, this.getSharePassword());
         stmt.setString(14, StrLib.booleanToString(this.getReadOnly()));
         // Parameter 15 is the where clause key, after the fourteen set values.
         stmt.setInt(15, this.getElementID());
         
         stmt.executeUpdate();

         stmt.close();
      } catch (SQLException e) {
         throw new SQLException("SQL Error in Reminder.update: " + e.getMessage());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }

   /**
    * This method will delete a record from the element table based on the element id stored in the class instance variables.
    * @throws SQLException
    */
   public void delete() throws SQLException {
      Connection con = null;

      try {
         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         
         // The frequency rows are removed before the element row, so none is left behind for an
         // element that no longer exists.
         ReminderFrequency.deleteByElementID(getElementID());
         
         String query = "delete from ELEMENT where ELEMENT_ID = ?";

         PreparedStatement stmt = con.prepareStatement(query);
         stmt.setInt(1, this.getElementID());
         stmt.execute();
         stmt.close();
      } catch (SQLException e) {
         throw new SQLException("SQL Error in Reminder.delete: " +e.getMessage());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }

   /**
    * This method will delete a record from the element table based on the given element id.
    * @param id The id of the element to delete.
    * @throws SQLException
    */
   public static void delete(int id) throws SQLException {
      Connection con = null;

      try {
         con = ServiceManager.DBConnManager.getConnection();
         if (con == null) {
            throw new SQLException("Connection not available");
         }
         
         // Same order as delete(): the frequency rows go by element id first, then the element
         // itself.
         ReminderFrequency.deleteByElementID(id);
         
         String query = "delete from ELEMENT where ELEMENT_ID = ?";

         PreparedStatement stmt = con.prepareStatement(query);
         stmt.setInt(1, id);
         stmt.execute();
         stmt.close();
      } catch (SQLException e) {
         throw new SQLException("SQL Error in Reminder.delete(int): " +e.getMessage());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }
}
