/*
 * Stores one calendar day's appointments as a single ELEMENT row, whose ELEMENT_DATA column holds
 * the delimited text that Appointment's static helpers parse and rewrite. read fills this object
 * from the database, looking the row up either by date (an exact day or a one-day range, filtered
 * by account and element type 21) or by element ID. insert takes a new ID from a sequence and
 * writes every column, and update rewrites every column of the row with this element ID. Both take
 * the appointment text as a parameter instead of reading the elementData field, so callers pass
 * getElementData() when they want an in-memory change saved. Each database method borrows a pooled
 * connection and frees it in its finally block.
 */
package com.fenvivik.webtop.calendar;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.TopElement;
import com.fenvivik.webtop.utility.Sequence;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;

public class CalendarDate extends TopElement implements Element {

    /*
     * ElementData holds string representation of all appointments (text + time)
     * for this date.  Appointments are stored in this string in the following format:
     * "time^|^reminderID^|^text^|^time^|^reminderID^|^text^|^...."
     */
    private String elementData;

    public void setElementData(String s) { elementData = s; }
    public String getElementData(){ return elementData; }

    /**
     * Twenty-four hours in milliseconds (24 * 60 * 60 * 1000), used by read(true) as the exclusive
     * upper bound of the day range.
     */
    private static final long ONE_DAY_MILLIS = 86400000;

    public CalendarDate() { super(); }

    public CalendarDate(Date date)
    {
        super();
        setElementDate(date);
    }

    /**
     * If the text does not match the format, the ParseException is swallowed and the element date
     * is left as the superclass set it, so a later read may fall back to the element ID lookup.
     */
    public CalendarDate(String date, String formatString)
    {
        super();
        try
        {
            setElementDate(DateFormatter.parseDate(date, formatString));
        }
        catch(ParseException e)
        {

        }
    }

    /*************************************************************
     *
     *   Service Methods
     *
     *************************************************************/

    public void read() throws SQLException
    {
        // Exact-date lookup: matches rows whose ELEMENT_DATE equals the day, not a range.
        this.read(false);
    }

    /**
     * Picks one of three queries, runs it and copies the columns of each returned row into this
     * object. If several rows match, each one overwrites the previous, so the last row returned
     * wins. If none match, the object keeps the values it had.
     */
    public void read(boolean entireDay) throws SQLException
    {
        Connection con = null;
        ResultSet  rset = null;
        PreparedStatement stmt;
        String     query  = new String();

        // With neither a date nor an ID there is no key to search on, so the object is left
        // unchanged and no connection is opened.
        if(this.getElementDate() == null && this.getElementID() == -1)
        {
            return;
        }

        try
        {
            con = ServiceManager.DBConnManager.getConnection();

            if (con == null)
            {
                throw new SQLException("Connection not available");
            }

            // A set date takes precedence over the element ID, so an object that has both is
            // looked up by date and account, and its ID is replaced by whatever row is found.
            if(this.getElementDate() != null)
            {
                if(entireDay)
                {
                    query = new StringBuffer().append("select ").
                                    append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME,  ELEMENT_SIZE, " +
                                           "ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG,   " +
                                           "SHARED, SHARED_PASSWORD, READ_ONLY ").
                                    append(", ").
                                    append("ELEMENT_DATA ").
                                    append(" from ELEMENT where ELEMENT_DATE >= ? and ELEMENT_DATE < ? ").
                                    append(" and ACCOUNT_ID = ? and ELEMENT_TYPE_ID = 21").toString();
                    stmt = con.prepareStatement(query);
                    long elementDate = this.getElementDate().getTime();
                    // Half-open range from the element date up to exactly one day later. A date at
                    // 00:00 selects that day and excludes the following midnight.
                    long plusADay = elementDate + ONE_DAY_MILLIS;
                    stmt.setDate(1, new java.sql.Date(elementDate));
                    stmt.setDate(2, new java.sql.Date(plusADay));
                    stmt.setInt(3, this.getAccountID());
                }
                else
                {
                    query = new StringBuffer().append("select ").
                                    append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME,  ELEMENT_SIZE, " +
                                           "ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG,   " +
                                           "SHARED, SHARED_PASSWORD, READ_ONLY ").
                                    append(", ").
                                    append("ELEMENT_DATA ").
                                    append(" from ELEMENT where ELEMENT_DATE = ?").
                                    append(" and ACCOUNT_ID = ? and ELEMENT_TYPE_ID = 21").toString();
                    stmt = con.prepareStatement(query);
                    // Converting to java.sql.Date, printing it as yyyy-mm-dd and parsing it back
                    // yields midnight of the same local day, so the time of day is dropped before
                    // the equality compare.
                    stmt.setDate(1, java.sql.Date.valueOf(new java.sql.Date(this.getElementDate().getTime()).toString()));
                    stmt.setInt(2, this.getAccountID());
                }
            }
            else
            {
                query = new StringBuffer().append("select ").
                                append(" ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ACCOUNT_ID, NAME,  ELEMENT_SIZE, " +
                                       "ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, ERROR_MSG,   " +
                                       "SHARED, SHARED_PASSWORD, READ_ONLY ").
                                append(", ").
                                append("ELEMENT_DATA ").
                                append(" from ELEMENT where ELEMENT_ID = ?").toString();
                // The ID lookup does not filter on account or element type.
                stmt = con.prepareStatement(query);
                stmt.setInt(1, this.getElementID());
            }

            rset = stmt.executeQuery();
            while(rset.next())
            {
                this.setElementID(rset.getInt(1));
                this.setFolderID(rset.getInt(2));
                this.setElementType(ElementType.read(rset.getInt(3)));
                this.setAccountID(rset.getInt(4));
                this.setName(rset.getString(5));
                this.setElementSize(rset.getLong(6));
                this.setElementDate(rset.getDate(7));
                this.setSender(rset.getString(8));
                this.setHasRead(StrLib.stringToBoolean(rset.getString(9)));
                this.setHasAttachments(StrLib.stringToBoolean(rset.getString(10)));
                this.setErrorMsg(rset.getString(11));
                this.setShare(StrLib.stringToBoolean(rset.getString(12)));
                this.setSharePassword(rset.getString(13));
                this.setReadOnly(StrLib.stringToBoolean(rset.getString(14)));

                // The bytes are decoded with the platform default charset, the same one insert and
                // update use to encode them.
                this.setElementData(new String(rset.getBytes(15)));
            }

            rset.close();
            stmt.close();
        }
        catch(SQLException e)
        {
            // Rethrown with the method name prefixed. Only the original message text is kept, not
            // the original exception.
            throw new SQLException("SQL Error in CalendarDate.read: " +e.getMessage());
        }
        finally {  ServiceManager.DBConnManager.freeConnection(con); }
    }

    /**
     * Writes a new row holding the given appointment text and every attribute of this object. The
     * element date must be set, since its getTime() is called unconditionally.
     */
    public void insert(String elementData) throws Exception
    {
        Connection con = null;
        PreparedStatement stmt;
        String    query  = new String();

        try
        {
            con      = ServiceManager.DBConnManager.getConnection();

            if (con == null)
            {
                throw new SQLException("Connection not available");
            }

            // The new ID is set on this object before the insert, so the same value is bound as
            // parameter 1 and is still available to the caller afterwards.
            this.setElementID(new Long(Sequence.getSequence(con, "ELEMENT_ID")).intValue());
            query = new StringBuffer().append("insert into ELEMENT (ELEMENT_ID, FOLDER_ID, ELEMENT_TYPE_ID, ").
                            append(" ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, ELEMENT_DATE, SENDER, " +
                            "HAS_READ, HAS_ATTACHMENTS, ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) ").
                            append("         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

            stmt = con.prepareStatement(query);
            stmt.setInt(1, this.getElementID());
            stmt.setInt(2, this.getFolderID());

            // A missing element type is written as SQL NULL instead of dereferencing the null
            // type.
            if (this.getElementType() == null)
                stmt.setNull(3, Types.INTEGER);
            else
                stmt.setInt(3, this.getElementType().getElementTypeID());

            stmt.setInt(4, this.getAccountID());
            stmt.setString(5, this.getName());

            // The text is encoded with the platform default charset and streamed into the binary
            // column. The length passed is the byte count, which can exceed the character count:
            // in UTF-8, "é" is one character but two bytes.
            byte bytea[]=elementData.getBytes();
            ByteArrayInputStream inStream = new ByteArrayInputStream(bytea);
            stmt.setBinaryStream( 6, inStream, bytea.length);

            stmt.setLong(7, this.getElementSize());
            stmt.setDate(8, new java.sql.Date(this.getElementDate().getTime()));
            stmt.setString(9, this.getSender());
            stmt.setString(10, StrLib.booleanToString(this.getHasRead()));
            stmt.setString(11, StrLib.booleanToString(this.getHasAttachments()));
            // A null error message is sent as an explicit VARCHAR NULL.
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
        }
        catch(SQLException e)
        {
            throw new SQLException("SQL Error in date.insert: " + e.getMessage());
        }
        finally {  ServiceManager.DBConnManager.freeConnection(con); }
    }


    /**
     * Rewrites every column of the row whose ELEMENT_ID matches this object's ID, using the given
     * text for ELEMENT_DATA. If no row has that ID, nothing is changed and no error is raised.
     */
    public void update(String elementData) throws Exception
    {
        Connection con = null;
        PreparedStatement stmt;
        String    query  = new String();

        try
        {
            con      = ServiceManager.DBConnManager.getConnection();

            if (con == null)
            {
                throw new SQLException("Connection not available");
            }

            query = "update ELEMENT set "  +
                        "FOLDER_ID    = ?," +
                    "                    " +
                        "ELEMENT_TYPE_ID = ?," +
                    "                    " +
                        "ACCOUNT_ID   = ?," +
                    "                    " +
                        "NAME         = ?," +
                    "                    " +
                        "ELEMENT_DATA = ?," +
                    "                    " +
                        "ELEMENT_SIZE         = ?," +
                    "                    " +
                        "ELEMENT_DATE = ?," +
                    "                    " +
                        "SENDER         = ?," +
                    "                    " +
                        "HAS_READ     = ?," +
                    "                    " +
                        "HAS_ATTACHMENTS = ?," +
                    "                    " +
                        "ERROR_MSG    = ?," +
                    "                    " +
                        "SHARED = ?," +
                    "                    " +
                        "SHARED_PASSWORD = ?," +
                    "                    " +
                        "READ_ONLY = ? " + " where " +
                        "ELEMENT_ID = ? ";

            stmt = con.prepareStatement(query);
            stmt.setInt(1, this.getFolderID());

            if (this.getElementType() == null)
                stmt.setNull(2, Types.INTEGER);
            else
                stmt.setInt(2, this.getElementType().getElementTypeID());

            stmt.setInt(3, this.getAccountID());
            stmt.setString(4, this.getName());

            // Encoded with the same default-charset scheme as insert, so read decodes it
            // symmetrically.
            byte bytea[]=elementData.getBytes();
            ByteArrayInputStream inStream = new ByteArrayInputStream(bytea);
            stmt.setBinaryStream( 5, inStream, bytea.length);

            stmt.setLong(6, this.getElementSize());
            stmt.setDate(7, new java.sql.Date(this.getElementDate().getTime()));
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
            // The ID is bound last because it belongs to the where clause, which follows the
            // fourteen assigned columns.
            stmt.setInt(15, this.getElementID());

            stmt.executeUpdate();
            stmt.close();
        }
        catch(SQLException e)
        {
            throw new SQLException("SQL Error in CalendarDate.update: " + e.getMessage());
        }
        finally {  ServiceManager.DBConnManager.freeConnection(con); }
    }

    /**
     * The time is turned into its decimal millisecond string, the form in which appointment times
     * are stored. Appointment.removeAppointment deletes the matching appointment's reminder rows
     * right away, but the day's text only changes in memory until update is called with
     * getElementData(). If this object has no element ID (-1), the text becomes empty.
     */
    public void removeAppointment(Date removeDate) throws Exception
    {
        this.setElementData(Appointment.removeAppointment(this, removeDate.getTime() + ""));
    }
}
