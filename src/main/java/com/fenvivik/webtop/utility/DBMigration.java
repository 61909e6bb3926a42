/*
 * Copies every row of the SEQUENCE table from the database reached through ServiceManager into a
 * local Mckoi database, as one transaction. main opens the Mckoi connection first, because
 * createSequence writes through that shared static field. It then initializes the services, reads
 * the source rows and inserts each one. It commits only at the end and rolls back on any
 * exception. insertIntoEmail writes a Note into EMAIL on a pooled ServiceManager connection
 * instead.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Note;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class DBMigration {
    /**
     * Set by createMckoiConnection with auto-commit off, so every insert made through it stays
     * pending until main commits.
     */
    private static Connection mckoiConnection = null;
    public static void main(String args[]) {

        try {
            // create the Mckoi connection
            createMckoiConnection();

            // initialize helper services so we can read from the old database
            ServiceManager.initializeServices(Constants.propertiesFile);
            // The pooled source connection; rows are read from here and written to
            // mckoiConnection.
            Connection con = ServiceManager.DBConnManager.getConnection();
            if (con == null) throw new SQLException("Connection not available");

            Statement stmt = con.createStatement();

            ResultSet rset = stmt.executeQuery("select * from SEQUENCE");

            while (rset.next()) {
                createSequence(rset);
            }
            rset.close();
            con.close();
            // Commit happens only after every row was inserted, so a failure on any row leaves the
            // target with none of them.
            mckoiConnection.commit();
            mckoiConnection.close();
        } catch (Exception e) {
            try {
                // Rolls back every insert made so far, because all of them share the one open
                // transaction.
                mckoiConnection.rollback();
            } catch (Exception f) {
                System.out.println("Unable to rollback inserts: " + f.toString());
            }
            System.out.println("Exception: " + e.toString());
        }

        // Exit status is 0 both after success and after a caught exception; only the driver and
        // connection failures in createMckoiConnection exit with 1.
        System.exit(0);
    }

    /**
     * Copies one source row by column position: column 1 and column 3 as int, column 2 as string,
     * so both tables must hold three columns in that order.
     */
    private static void createSequence(ResultSet rset) throws Exception {
        String query = "insert into \"SEQUENCE\" values (?, ?, ?)";
        PreparedStatement stmt = mckoiConnection.prepareStatement(query);
        stmt.setInt(1, rset.getInt(1));
        stmt.setString(2, rset.getString(2));
        stmt.setInt(3, rset.getInt(3));

        // The insert joins the open transaction and is not committed here.
        stmt.executeUpdate();
        stmt.close();

    }

    private static void createMckoiConnection() {
        // Register the JDBC driver for Mckoi SQL Database
        try {
            // Loading the class registers the Mckoi driver with DriverManager; if it can't be
            // found the program exits with status 1 before any data is touched.
            Class.forName("com.mckoi.JDBCDriver").newInstance();
        } catch (Exception e) {
            System.out.println("Unable to register the JDBC Driver.\n" +
                               "Make sure the JDBC driver is in the\n" +
                               "classpath.\n");
            System.exit(1);
        }

        // A local, embedded database opened from this configuration file, not a network server.
        String url = "jdbc:mckoi:local:///tmp/tmp2/db.conf";
        String username = "webtop";
        String password = "DB_PASSWORD";

        // Try and obtain a connection to the database.
        try {
            // Make the connection
            mckoiConnection = DriverManager.getConnection(url, username, password);

            // Set the auto commit to false so we can manually commit a single transaction.
            mckoiConnection.setAutoCommit(false);
        } catch (SQLException e) {
            // Without a connection nothing can be copied, so the program stops here with status 1.
            System.out.println("Unable to make a connection to the database.\n"+
                               "The reason: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Writes one Note as a row of EMAIL, using a fresh ID from the ELEMENT_ID sequence. An
     * SQLException only prints that ID; other exceptions propagate to the caller. The connection
     * is freed on every path.
     */
    private static void insertIntoEmail(Note n) throws Exception {
        Connection con = null;

        try {
            con = ServiceManager.DBConnManager.getConnection();
            if (con == null) throw new SQLException("Connection not available");

            // The new ID is stored on the note before the insert, so the note keeps it even when
            // the insert fails, and the error message prints it.
            n.setElementID(new Long(Sequence.getSequence(con, "ELEMENT_ID")).intValue());

            String query = "insert into EMAIL (EMAIL_ID, FOLDER_ID, ELEMENT_TYPE_ID, " +
                           " ACCOUNT_ID, NAME, ELEMENT_DATA, ELEMENT_SIZE, " +
                           "ELEMENT_DATE, SENDER, HAS_READ, HAS_ATTACHMENTS, " +
                           "ERROR_MSG, SHARED, SHARED_PASSWORD, READ_ONLY) " +
                           "         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement stmt = con.prepareStatement(query);
            stmt.setInt(1, n.getElementID());
            stmt.setInt(2, n.getFolderID());

            // A note without an element type is stored as SQL NULL instead of being dereferenced.
            if (n.getElementType() == null) stmt.setNull(3, Types.INTEGER);
            else stmt.setInt(3, n.getElementType().getElementTypeID());

            stmt.setInt(4, n.getAccountID());
            stmt.setString(5, n.getName());
            // getBytes uses the platform default charset; the stream length is the byte count,
            // which for non-ASCII text can differ from the character count.
            byte[] byteArray = n.getElementData().getBytes();
            ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
            stmt.setBinaryStream(6, inStream, byteArray.length);
            stmt.setLong(7, n.getElementSize());
            stmt.setTimestamp(8, new Timestamp(n.getElementDate().getTime()));
            stmt.setString(9, n.getSender());
            stmt.setString(10, StrLib.booleanToString(n.getHasRead()));
            stmt.setString(11, StrLib.booleanToString(n.getHasAttachments()));

            if (n.getErrorMsg() == null) stmt.setNull(12, Types.VARCHAR);
            else stmt.setString(12, n.getErrorMsg());

            stmt.setString(13, StrLib.booleanToString(n.getShare()));

            if (n.getSharePassword() == null) stmt.setNull(14, Types.VARCHAR);
            else stmt.setString(14, n.getSharePassword());

            stmt.setString(15, StrLib.booleanToString(n.getReadOnly()));

            stmt.executeUpdate();

            stmt.close();
        } catch (SQLException e) {
            System.out.println("Error inserting ID #" + n.getElementID());
        } finally {
            // Also runs when getConnection returned null, so con may be null here.
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
}
