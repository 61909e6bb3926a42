/*
 * Maps one REMINDER_FREQUENCY row, which says when and how often a reminder runs, to a
 * serializable bean and back. Rows are looked up by their own id or by the ELEMENT_ID that ties
 * them to an ELEMENT row, and are deleted the same two ways; Reminder.read and both
 * Reminder.delete methods go through the element-id variants. Each method takes its own pooled
 * connection from ServiceManager.DBConnManager and frees it in a finally block, so no two calls
 * share a connection or a transaction. A new object has to be inserted before it is updated,
 * because update matches on the id that insert assigns.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * This class represents the reminder frequency.  It
 * stores information about how often the reminder is run.
 */
public class ReminderFrequency implements java.io.Serializable {
   
   /**
    * These values are stored in REMINDER_TYPE.
    */
   public static final String ONE_TIME_OCCURANCE = "O";
   /**
    * REMINDER_TYPE holds one of these two codes, and Reminder.readUpcoming binds both. An
    * ONE_TIME_OCCURANCE row is listed there while LAST_RUN_DATE is null, and a RECURRING_REMINDER
    * row while END_DATE is now or later.
    */
   public static final String RECURRING_REMINDER = "M";

   /**
    * -1 marks an object that has not been inserted yet. If update is called before insert, it
    * binds -1 as the key of its where clause.
    */
   private int reminderFrequencyID = -1;
   private int elementID;
   private java.util.Date startDate;
   private java.util.Date endDate;
   private java.util.Date lastRunDate;
   private long frequency;
   private String emailTo;
   private String reminderType;
   
   public void setReminderFrequencyID(int id) {
      this.reminderFrequencyID = id;
   }
   
   public void setElementID(int id) {
      this.elementID = id;
   }
   
   public void setStartDate(java.util.Date date) {
      this.startDate = date;
   }
   
   public void setEndDate(java.util.Date date) {
      this.endDate = date;
   }
   
   public void setLastRunDate(java.util.Date date) {
      this.lastRunDate = date;
   }
   
   public void setFrequency(long frequency) {
      this.frequency = frequency;
   }
   
   public void setEmailTo(String emailTo) {
      this.emailTo = emailTo;
   }
   
   public void setReminderType(String reminderType) {
      this.reminderType = reminderType;
   }
   
   public int getReminderFrequencyID() {
      return this.reminderFrequencyID;
   }
   
   public int getElementID() {
      return this.elementID;
   }
   
   public java.util.Date getStartDate() {
      return this.startDate;
   }
   
   public java.util.Date getEndDate() {
      return this.endDate;
   }
   
   public java.util.Date getLastRunDate() {
      return this.lastRunDate;
   }
   
   public long getFrequency() {
      return this.frequency;
   }
   
   public String getEmailTo() {
      return this.emailTo;
   }
   
   public String getReminderType() {
      return this.reminderType;
   }
   
   /**
    * read and readByElementID fetch columns by position, 1 to 8, in exactly this order, so
    * reordering this list without changing those getters maps values to the wrong fields.
    */
   protected static final String columnList =
      new StringBuffer()
      .append(" REMINDER_FREQUENCY_ID, ELEMENT_ID, START_DATE, END_DATE, LAST_RUN_DATE, FREQUENCY, EMAIL_TO, REMINDER_TYPE ")
      .toString();
   
   /**
    * Read the reminder frequency by the id.
    * @param id The id of the reminder frequency.
    * @return The reminder frequency.
    * @throws SQLException
    */
   public static ReminderFrequency read(int id) throws SQLException {
      
      Connection con                = null;
      ReminderFrequency    freq     = null;
      // Returns null, not an empty object, when no row has this id, so callers must check before
      // use.
      String                   SQL  = new StringBuffer("select ").append(columnList).append(" from REMINDER_FREQUENCY where REMINDER_FREQUENCY_ID = ?").toString();

      try {
         
         // The SQLException thrown here is caught by the catch below and rethrown, so its message
         // arrives as "SQL Error in ReminderFrequency.read() .Unable to get database connection!".
         if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
            throw new SQLException("Unable to get database connection!");
         }

         // set up and execute the prepared statement
         PreparedStatement stmt = con.prepareStatement(SQL);
         stmt.setInt(1, id);

         // execute query, retrieve the result, and close the PreparedStatement
         ResultSet rset = stmt.executeQuery();
         // Only the first row is read; REMINDER_FREQUENCY_ID is matched exactly, so at most one
         // row is expected.
         if (rset.next()) {
            freq = new ReminderFrequency();
            freq.setReminderFrequencyID(rset.getInt(1));
            freq.setElementID(rset.getInt(2));
            freq.setStartDate(rset.getTimestamp(3));
            freq.setEndDate(rset.getTimestamp(4));
            freq.setLastRunDate(rset.getTimestamp(5));
            freq.setFrequency(rset.getLong(6));
            freq.setEmailTo(rset.getString(7));
            freq.setReminderType(rset.getString(8));
         }
         rset.close();
         stmt.close();
      } catch (SQLException e) {
         throw new SQLException(new StringBuffer().append("SQL Error in ReminderFrequency.read() .").append(e.getMessage()).toString());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
      return freq;
   }
   
   /**
    * Reads the reminder frequency by element id.
    * @param id The element id.
    * @return The reminder frequency.
    * @throws SQLException
    */
   public static ReminderFrequency readByElementID(int id) throws SQLException {
      
      Connection con                = null;
      ReminderFrequency    freq     = null;
      // Reminder.read stores whatever this returns with setFrequency, so an element with no
      // frequency row ends up with a null frequency.
      String                   SQL  = new StringBuffer("select ").append(columnList).append(" from REMINDER_FREQUENCY where ELEMENT_ID = ?").toString();

      try {
         
         if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
            throw new SQLException("Unable to get database connection!");
         }

         // set up and execute the prepared statement
         PreparedStatement stmt = con.prepareStatement(SQL);
         stmt.setInt(1, id);

         // execute query, retrieve the result, and close the PreparedStatement
         ResultSet rset = stmt.executeQuery();
         // The query has no order by, so if several rows share this ELEMENT_ID, which one is
         // returned is up to the database.
         if (rset.next()) {
            freq = new ReminderFrequency();
            freq.setReminderFrequencyID(rset.getInt(1));
            freq.setElementID(rset.getInt(2));
            freq.setStartDate(rset.getTimestamp(3));
            freq.setEndDate(rset.getTimestamp(4));
            freq.setLastRunDate(rset.getTimestamp(5));
            freq.setFrequency(rset.getLong(6));
            freq.setEmailTo(rset.getString(7));
            freq.setReminderType(rset.getString(8));
         }
         rset.close();
         stmt.close();
      } catch (SQLException e) {
         throw new SQLException(new StringBuffer().append("SQL Error in ReminderFrequency.readByElementID() .").append(e.getMessage()).toString());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
      return freq;
   }
   
   /**
    * Insert the reminder frequency into the database.
    * @throws SQLException
    */
   public void insert() throws SQLException {
      
      Connection      con  = null;
      String             SQL = new StringBuffer()
            .append("insert into REMINDER_FREQUENCY ")
            .append("(REMINDER_FREQUENCY_ID, ELEMENT_ID, START_DATE, END_DATE, LAST_RUN_DATE, FREQUENCY, EMAIL_TO, REMINDER_TYPE) ")
            .append(" values (?, ?, ?, ?, ?, ?, ?, ?)")
            .toString();
      
      try {
         
         if ((con = ServiceManager.DBConnManager.getConnection()) == null)
            throw new SQLException("Unable to get database connection!");
         
         PreparedStatement stmt = con.prepareStatement(SQL);
         // The id is drawn from the sequence on the same connection and set on this object before
         // the row is written. It therefore stays on the object even when executeUpdate then
         // fails.
         setReminderFrequencyID((int)Sequence.getSequence(con, "REMINDER_FREQUENCY_ID"));
         stmt.setInt(1, getReminderFrequencyID());
         stmt.setInt(2, getElementID());
         // Start and end dates must be set before insert: calling getTime on a null date throws
         // NullPointerException. That exception is not an SQLException, so it is not wrapped,
         // though the connection is still freed.
         stmt.setTimestamp(3, new Timestamp(getStartDate().getTime()));
         stmt.setTimestamp(4, new Timestamp(getEndDate().getTime()));
         // A new frequency normally has no last run yet. Writing NULL here keeps a one-time
         // reminder eligible for Reminder.readUpcoming.
         if (getLastRunDate() == null)
            stmt.setNull(5, Types.DATE);
         else
            stmt.setTimestamp(5, new Timestamp(getLastRunDate().getTime()));
         stmt.setLong(6, getFrequency());
         stmt.setString(7, getEmailTo());
         stmt.setString(8, getReminderType());

         stmt.executeUpdate();

         stmt.close(); // close the PreparedStatement
      } catch (SQLException e) {
         throw new SQLException(new StringBuffer().append("SQL Error in ReminderFrequency.insert() .").append(e.getMessage()).toString());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);     
      }
   }
   
   /**
    * This method will update the information in the database based on the data set in the class.
    * @throws SQLException
    */
   public void update() throws SQLException {
      
      Connection con                = null;
      String             SQL  = new StringBuffer()
      
                                .append("update REMINDER_FREQUENCY set " +
                           "ELEMENT_ID = ?, " + 
                           "                   START_DATE = ?, " +
                           "                   END_DATE   = ?, " +
                           "                LAST_RUN_DATE = ?, " + 
                           "                   FREQUENCY  = ?, " +
                           "                    EMAIL_TO  = ?, " +
                           "                REMINDER_TYPE = ? " + 
                           "where REMINDER_FREQUENCY_ID = ?")
                           .toString();

      try {
         
         if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
            throw new SQLException("Unable to get database connection!");
         }

         // set up and execute the prepared statement
         PreparedStatement stmt = con.prepareStatement(SQL);
         // Every column but the key is rewritten from the fields, including ELEMENT_ID. Changing
         // elementID and then calling update moves this frequency to another element.
         stmt.setInt(1, getElementID());
         // Any Date is copied into a Timestamp, as insert does; a null date stays null.
         stmt.setTimestamp(2, getStartDate() == null ? null : new Timestamp(getStartDate().getTime()));
         stmt.setTimestamp(3, getEndDate() == null ? null : new Timestamp(getEndDate().getTime()));
         stmt.setTimestamp(4, getLastRunDate() == null ? null : new Timestamp(getLastRunDate().getTime()));
         stmt.setLong(5, getFrequency());
         stmt.setString(6, getEmailTo());
         stmt.setString(7, getReminderType());
         // REMINDER_FREQUENCY_ID is the only match key. An id with no row updates nothing, and no
         // error is raised because the update count is ignored.
         stmt.setInt(8, getReminderFrequencyID());
         stmt.executeUpdate();

         stmt.close(); // close the PreparedStatement
      } catch (SQLException e) {
         throw new SQLException(new StringBuffer().append("SQL Error in ReminderFrequency.update() .").append(e.getMessage()).toString());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }
   
   /**
    * Delete the reminder frequency from the database.
    * @param id The id of the reminder frequency.
    * @throws SQLException
    */
   public static void delete(int id) throws SQLException {
      
      Connection con                = null;
      // Deletes at most the one row with this id. A missing id is not treated as an error.
      String             SQL  = new StringBuffer("delete from REMINDER_FREQUENCY where REMINDER_FREQUENCY_ID = ?").toString();

      try {
         
         if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
            throw new SQLException("Unable to get database connection!");
         }

         // set up and execute the prepared statement
         PreparedStatement stmt = con.prepareStatement(SQL);
         stmt.setInt(1, id);
         stmt.executeUpdate();

         stmt.close(); // close the PreparedStatement
      } catch (SQLException e) {
         // The message names account.delete(), not this class, so search logs for that text when
         // tracing failures of this method.
         throw new SQLException(new StringBuffer().append("SQL Error in account.delete() .").append(e.getMessage()).toString());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }
   
   /**
    * Delete the reminder frequency by element id from the database.
    * @param id The id of the element connected to the reminder frequency.
    * @throws SQLException
    */
   public static void deleteByElementID(int id) throws SQLException {
      
      Connection con                = null;
      // Removes every frequency row linked to the element, however many there are. Reminder.delete
      // calls this before deleting the ELEMENT row, each on its own connection, so if the second
      // step fails, the element remains without its frequency.
      String             SQL  = new StringBuffer("delete from REMINDER_FREQUENCY where ELEMENT_ID = ?").toString();

      try {
         
         if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
            throw new SQLException("Unable to get database connection!");
         }

         // set up and execute the prepared statement
         PreparedStatement stmt = con.prepareStatement(SQL);
         stmt.setInt(1, id);
         // Zero affected rows, as for an element that never had a frequency, passes silently.
         stmt.executeUpdate();

         stmt.close(); // close the PreparedStatement
      } catch (SQLException e) {
         throw new SQLException(new StringBuffer().append("SQL Error in account.deleteByElementID() .").append(e.getMessage()).toString());
      } finally {
         ServiceManager.DBConnManager.freeConnection(con);
      }
   }
}
