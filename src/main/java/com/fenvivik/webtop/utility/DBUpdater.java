/*
 * Upgrades an existing webtop schema in place. checkDatabase runs eight checks in a fixed order,
 * and each one creates a missing table or column, or renames rows. Existence is probed by
 * tableExists and columnExists, which run a select and read any failure as absence. Every check
 * takes its own pooled connection from ServiceManager and frees it in finally. Most checks test
 * first, so running again skips work already done. The first exception stops all later checks and
 * is only logged.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUpdater {
    /**
     * Order matters because the first failure ends the run: if checkMailingListUpdates throws,
     * checkIMAPUpdate and the four checks after it never execute. Nothing is rethrown, so the
     * caller carries on either way.
     */
    public static void checkDatabase() {
        try {
            checkEmailSearchTable();
            checkElementGroupTable();
            checkMailingListUpdates();
            checkIMAPUpdate();                      // called to update the table for new IMAP stuff
            checkForWebdriveFolderNames();
            checkForRemoteUIDColumn();              // call to check for remote UID columns
            checkIMUpdates();                       // create tables for instant messaging support
            checkForDeletedUIDTable();              // create table for deleted message UIDs
        } catch (Exception e) {
            String err = "Exception in DBUpdater: " + e.toString() +
                    ".  This error may cause certain functions of the webtop " +
                    "to not work properly";
            // The same message goes to the service error log and to standard output.
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
    }

    /**
     * Adds a DELETED_UID table pairing an email account ID with a UID, with no primary key;
     * returns at once if the table already exists.
     */
    public static void checkForDeletedUIDTable() throws Exception {
        if (tableExists("DELETED_UID")) return;

        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            stmt.executeUpdate("create table DELETED_UID ( " +
                               "EMAIL_ACCOUNT_ID INT          NOT NULL,  " +
                               "UID              VARCHAR(255) NOT NULL)");
            // The finally block closes stmt again; by JDBC a second close on a closed Statement
            // has no effect.
            stmt.close();
        } catch (Exception e) {
            // The cause, including the null-connection case, is kept only as text inside the new
            // message.
            throw new Exception("Unable to create DELETED_UID table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    public static void checkIMUpdates() throws Exception {
        // The early return depends on IM_PROFILE alone; when it exists, GATEWAY_INFO is not
        // examined in this call.
        if (tableExists("IM_PROFILE")) return;

        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            // tableExists runs on its own pooled connection, separate from con.
            if (!tableExists("IM_PROFILE")) {
                stmt = con.createStatement();
                // The password column takes its name from Constants.PASSWORD_COLNAME rather than a
                // literal, like the GATEWAY_INFO table below.
                stmt.executeUpdate("create table IM_PROFILE ( " +
                                   "IM_PROFILE_ID    INT          NOT NULL,  " +
                                   "ACCOUNT_ID       INT          NOT NULL,  " +
                                   "NAME             VARCHAR(255) NOT NULL,  " +
                                   "USERNAME         VARCHAR(100) NOT NULL,  " +
                                   Constants.PASSWORD_COLNAME + "        VARCHAR(100) NOT NULL, " +
                                   " SERVER_NAME      VARCHAR(255) NOT NULL, " +
                                   " PORT             VARCHAR(10)  NOT NULL, " +
                                   " IM_RESOURCE      VARCHAR(255) NOT NULL, " +
                                   " INVISIBLE        CHAR(1)      NOT NULL, " +
                                   " PRIMARY_PROFILE  CHAR(1)      NOT NULL, " +
                                   " AUTO_LOGIN       CHAR(1)      NOT NULL)");
                stmt.close();
            }

            // Tested on its own, so GATEWAY_INFO is created here even when IM_PROFILE was already
            // created earlier in this call.
            if (!tableExists("GATEWAY_INFO")) {
                stmt = con.createStatement();
                stmt.executeUpdate("create table GATEWAY_INFO ( " +
                                   "GATEWAY_INFO_ID INT          NOT NULL,  " +
                                   "IM_PROFILE_ID   INT          NOT NULL,  " +
                                   "TYPE            VARCHAR(100) NOT NULL,  " +
                                   "SERVER_JID      VARCHAR(255) NOT NULL,  " +
                                   "USERNAME        VARCHAR(100) NOT NULL,  " +
                                   Constants.PASSWORD_COLNAME + "        VARCHAR(100) NOT NULL, " +
                                   " INFO_TEXT1      VARCHAR(255)    NOT NULL, " +
                                   " INFO_TEXT2      VARCHAR(255)    NOT NULL, " +
                                   " INFO_TEXT3      VARCHAR(255)    NOT NULL)");
                stmt.close();
            }
        } catch (Exception e) {
            throw new Exception("Unable to create IM_PROFILE or GATEWAY_INFO table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Has no early return; each of the three columns is tested separately, so only the missing
     * ones are added, and existing rows get NULL in each new column.
     */
    public static void checkForRemoteUIDColumn() throws Exception {
        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            if (!columnExists("EMAIL", "REMOTE_UID")) {
                try {
                    stmt = con.createStatement();
                    stmt.executeUpdate("alter table EMAIL add REMOTE_UID varchar(255)");
                } catch (Exception e) {
                    // The outer catch wraps this again, so the message reads "Unable to update
                    // EMAIL table: java.lang.Exception: Unable to create column EMAIL.REMOTE_UID:
                    // …".
                    throw new Exception("Unable to create column EMAIL.REMOTE_UID: " + e.toString());
                }
            }

            if (!columnExists("EMAIL_ACCOUNT", "DELETE_REMOTE_MSG")) {
                try {
                    stmt = con.createStatement();
                    stmt.executeUpdate("alter table EMAIL_ACCOUNT add DELETE_REMOTE_MSG char(1)");
                } catch (Exception e) {
                    throw new Exception("Unable to create column EMAIL_ACCOUNT.DELETE_REMOTE_MSG: " + e.toString());
                }
            }

            if (!columnExists("EMAIL", "EMAIL_ACCOUNT_ID")) {
                try {
                    stmt = con.createStatement();
                    stmt.executeUpdate("alter table EMAIL add EMAIL_ACCOUNT_ID int");
                } catch (Exception e) {
                    throw new Exception("Unable to create column EMAIL.EMAIL_ACCOUNT_ID: " + e.toString());
                }
            }
        } catch (Exception e) {
            throw new Exception("Unable to update EMAIL table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Has no existence test and runs on every call. Rows already renamed no longer match NAME =
     * 'Webdrive', so a repeat call updates zero rows. Only folders with EDITABLE = 'N' are
     * renamed.
     */
    public static void checkForWebdriveFolderNames() throws Exception {
        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            stmt.executeUpdate("update FOLDER set NAME = 'Webfiles' where " +
                               "NAME = 'Webdrive' and EDITABLE = 'N'");
        } catch (Exception e) {
            throw new Exception("Unable to update FOLDER table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Creates EMAIL_SEARCH with three non-null int columns and no primary key; skipped when the
     * table is present.
     */
    public static void checkEmailSearchTable() throws Exception {
        if (tableExists("EMAIL_SEARCH")) return;
        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            stmt.executeUpdate("create table EMAIL_SEARCH ( " +
                               "EMAIL_SEARCH_ID    INT    NOT NULL,  " +
                               "ACCOUNT_ID         INT    NOT NULL,  " +
                               "EMAIL_ID           INT    NOT NULL)");
        } catch (Exception e) {
            throw new Exception("Unable to create EMAIL_SEARCH table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Creates ELEMENT_GROUP keyed on ELEMENT_GROUP_ID; skipped when the table is present.
     */
    public static void checkElementGroupTable() throws Exception {
        if (tableExists("ELEMENT_GROUP")) return;
        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            stmt.executeUpdate("create table ELEMENT_GROUP ( " +
                               "ELEMENT_GROUP_ID    INT    NOT NULL,  " +
                               "ELEMENT_ID          INT    NOT NULL,  " +
                               "GROUP_NAME          varchar(255) NOT NULL,  " +
                               "primary key (ELEMENT_GROUP_ID) )");
        } catch (Exception e) {
            throw new Exception("Unable to create ELEMENT_GROUP table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Has no outer catch, so the connection failure and the wrapped inner exceptions reach
     * checkDatabase with their own messages.
     */
    public static void checkMailingListUpdates() throws Exception {
        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            // create the table
            if (!tableExists("LIST_ADDRESS")) {
                try {
                    stmt = con.createStatement();
                    // EMAIL_ACCOUNT_ID and LAST_MSG_DATE are nullable; SUBSCRIBE_DATE is required.
                    stmt.executeUpdate("create table LIST_ADDRESS " +
                                       "               (LIST_ADDRESS_ID  int          not null, " +
                                       "EMAIL_ACCOUNT_ID  int,                   " +
                                       "ADDRESS           varchar(255) not null, " +
                                       "LAST_MSG_DATE     date,              " +
                                       "SUBSCRIBE_DATE    date         not null, " +
                                       "primary key (LIST_ADDRESS_ID) )");
                } catch (Exception e) {
                    throw new Exception("Unable to create LIST_ADDRESS table: " + e.toString());
                }
            }

            // update the EMAIL_ACCOUNT table
            if (!columnExists("EMAIL_ACCOUNT", "IS_LIST_ADDRESS")) {
                try {
                    stmt = con.createStatement();
                    // The new char(1) column is nullable, so existing accounts get NULL here; this
                    // method does no backfill.
                    stmt.executeUpdate("alter table EMAIL_ACCOUNT add IS_LIST_ADDRESS char(1)");
                } catch (Exception e) {
                    throw new Exception("Unable to create column EMAIL_ACCOUNT.IS_LIST_ADDRESS: " + e.toString());
                }
            }

            // update the EMAIL_ACCOUNT table
            if (!columnExists("EMAIL_ACCOUNT", "MODERATED_LIST")) {
                try {
                    stmt = con.createStatement();
                    stmt.executeUpdate("alter table EMAIL_ACCOUNT add MODERATED_LIST char(1)");
                } catch (Exception e) {
                    throw new Exception("Unable to create column EMAIL_ACCOUNT.MODERATED_LIST: " + e.toString());
                }
            }
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    public static void checkIMAPUpdate() throws Exception {
        // The backfill below runs only on the call that adds the column; once ACCOUNT_TYPE exists,
        // this method does nothing.
        if (columnExists("EMAIL_ACCOUNT", "ACCOUNT_TYPE")) return;
        Connection con = null;
        Statement stmt = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            stmt.executeUpdate("alter table EMAIL_ACCOUNT add ACCOUNT_TYPE char(1)");
            // Every existing account gets 'P', so no row is left NULL after the column is added.
            // This must follow the alter, which has to succeed first.
            stmt.executeUpdate("update EMAIL_ACCOUNT set ACCOUNT_TYPE = 'P'");
        } catch (Exception e) {
            throw new Exception("Unable to create column ACCOUNT_TYPE in EMAIL_ACCOUNT table: " + e.toString());
        } finally {
            if (stmt != null) stmt.close();
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Probes for a table by running "select * from" it and reading success as existence. Any
     * failure, including a missing connection or an unrelated SQL error, returns false, and no
     * rows are read.
     */
    public static boolean tableExists(String tableName) {
        boolean itExists = false;

        Connection con = null;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            // The name goes straight into the SQL text and must be a plain identifier:
            // tableExists("EMAIL_SEARCH") runs "select * from EMAIL_SEARCH".
            rset = stmt.executeQuery("select * from " + tableName);
            // Reached only when executeQuery returned without throwing.
            itExists = true;
        } catch (Exception e) {
            // a failed query means the table does not exist
        } finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            } catch (SQLException f) { /* ignored */ }

            // Returns the connection to the pool on every path, including when con stayed null.
            ServiceManager.DBConnManager.freeConnection(con);
        }

        return itExists;
    }

    /**
     * Same probe for a single column: columnExists("EMAIL_ACCOUNT", "ACCOUNT_TYPE") runs "select
     * ACCOUNT_TYPE from EMAIL_ACCOUNT" and returns true even for an empty table, since only the
     * column's presence matters. A missing table also yields false.
     */
    public static boolean columnExists(String tableName, String columnName) {
        boolean itExists = false;

        Connection con = null;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            stmt = con.createStatement();
            rset = stmt.executeQuery("select " + columnName + " from " + tableName);
            itExists = true;
        } catch (Exception e) {
            // a failed query means the column does not exist
        } finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            } catch (SQLException f) { /* ignored */ }

            ServiceManager.DBConnManager.freeConnection(con);
        }

        return itExists;
    }
}
