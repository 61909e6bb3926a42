/*
 * Computes summary figures for a folder of stored elements, a folder of email, or an account's
 * email search results: how many items there are, their total size in bytes, and how many are
 * unread. Each static reader borrows one pooled connection and runs three queries on it in turn.
 * It fills a fresh FolderStats through its setters and returns the connection in a finally block.
 * The instance is a plain holder whose getters serve the results, and getSizeFormatted renders the
 * size through ByteConverter.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.ByteConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FolderStats {

    /**
     * Total bytes. A SUM over no rows comes back as SQL NULL, which getLong reads as 0, so an
     * empty folder shows 0 instead of failing.
     */
    private long size;
    /**
     * Row count, and the number of rows whose HAS_READ is null or 'N'. Both stay 0 if a query
     * returns no row.
     */
    private int totalElements, numNotViewed;

    public FolderStats() {
    }

    public void setSize(long size){ this.size = size; }

    public void setTotalElements(int totalElements){ this.totalElements = totalElements; }

    public void setNumNotViewed(int numNotViewed){ this.numNotViewed = numNotViewed; }

    public long getSize(){ return size; }

    public int getTotalElements(){ return totalElements; }

    public int getNumNotViewed(){ return numNotViewed; }

    /**
     * Passes the raw byte total to ByteConverter, so the text format is whatever that utility
     * produces.
     */
    public String getSizeFormatted(){ return ByteConverter.numToBytes(this.getSize()); }

    /**
     * Counts, sizes and tallies the unread ELEMENT rows of one folder. An unknown folder ID yields
     * all-zero stats, not null and not an error.
     */
    public static FolderStats read(int folderID)
    throws SQLException {

    	Connection con = null;
        FolderStats stats = new FolderStats();
        
        try {
            // A null connection is turned into an SQLException, so the catch below wraps it like
            // any query failure.
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            String SQL = new StringBuffer("select count(*) from ELEMENT " +
                                          "where FOLDER_ID = ?").toString();
            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, folderID);

            ResultSet rset = stmt.executeQuery();
            // count(*) always yields one row, so this guard only matters for an empty result set.
            if (rset.next()) {
                stats.setTotalElements(rset.getInt(1));
            }
            rset.close();
            stmt.close();

            SQL = new StringBuffer("select sum(ELEMENT_SIZE) from ELEMENT " +
                                   "where FOLDER_ID = ?").toString();
            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, folderID);

            rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setSize(rset.getLong(1));
            }
            rset.close();
            stmt.close();

            SQL = new StringBuffer("select count(*) from ELEMENT " +
                                   "where FOLDER_ID = ? and (HAS_READ is null or HAS_READ = 'N')").toString();
            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, folderID);

            rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setNumNotViewed(rset.getInt(1));
            }
            rset.close();
            stmt.close();
        }
        catch(SQLException e) {
            // Only the message text of the original exception is carried into the new one.
            throw new SQLException(new StringBuffer("SQL Error in FolderStats.read() .").append(e.getMessage()).toString());
        }
        finally {
            // Runs whether the queries succeed or throw, so the borrowed connection is handed back
            // on every path.
            ServiceManager.DBConnManager.freeConnection(con);
        }
        return stats;
    }
    
    /**
     * Runs the same three queries as read(), against EMAIL instead of ELEMENT, for one folder.
     */
    public static FolderStats readEmail(int folderID)
    throws SQLException {

    	Connection con = null;
        FolderStats stats = new FolderStats();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            String SQL = new StringBuffer("select count(*) from EMAIL " +
                                          "where FOLDER_ID = ?").toString();
            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, folderID);

            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setTotalElements(rset.getInt(1));
            }
            rset.close();
            stmt.close();

            SQL = new StringBuffer("select sum(ELEMENT_SIZE) from EMAIL " +
                                   "where FOLDER_ID = ?").toString();
            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, folderID);

            rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setSize(rset.getLong(1));
            }
            rset.close();
            stmt.close();

            SQL = new StringBuffer("select count(*) from EMAIL " +
                                   "where FOLDER_ID = ? and (HAS_READ is null or HAS_READ = 'N')").toString();
            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, folderID);

            rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setNumNotViewed(rset.getInt(1));
            }
            rset.close();
            stmt.close();
        }
        catch(SQLException e) {
            // Only the message text of the original exception is kept.
            throw new SQLException(new StringBuffer("SQL Error in FolderStats.read() .").append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        return stats;
    }
    
    /**
     * Gives the figures for an account's EMAIL_SEARCH rows, keyed by account instead of folder.
     */
    public static FolderStats readEmailSearch(int accountID)
    throws SQLException {

    	Connection con = null;
        FolderStats stats = new FolderStats();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            // The total counts search rows directly, without looking at EMAIL.
            String SQL = new StringBuffer("select count(*) from EMAIL_SEARCH " +
                                          "where ACCOUNT_ID = ?").toString();
            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setTotalElements(rset.getInt(1));
            }
            rset.close();
            stmt.close();

            // Size comes from the EMAIL rows joined on EMAIL_ID. Because this is an inner join, a
            // search row with no matching email adds to the total count above but not to the size
            // or unread count.
            SQL = new StringBuffer("select sum(E.ELEMENT_SIZE) ").append(
                                   " from EMAIL E, EMAIL_SEARCH ES ").append(
                                   " where E.EMAIL_ID = ES.EMAIL_ID ").append(
            					   "   and ES.ACCOUNT_ID = ?").toString();
            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setSize(rset.getLong(1));
            }
            rset.close();
            stmt.close();

            // Unread status is read from the joined EMAIL row, with a null HAS_READ counted as
            // unread as in the other readers.
            SQL = new StringBuffer("select count(*) ").append(
                                   " from EMAIL E, EMAIL_SEARCH ES ").append(
                                   " where E.EMAIL_ID = ES.EMAIL_ID ").append(
                                   "   and ES.ACCOUNT_ID = ? ").append(
                                   " and (E.HAS_READ is null or E.HAS_READ = 'N')").toString();
            stmt = con.prepareStatement(SQL);

            stmt.setInt(1, accountID);

            rset = stmt.executeQuery();
            if (rset.next()) {
                stats.setNumNotViewed(rset.getInt(1));
            }
            rset.close();
            stmt.close();
            
        }
        catch(SQLException e) {
            throw new SQLException(new StringBuffer("SQL Error in FolderStats.read() .").append(e.getMessage()).toString());
        }
        finally {
            // Frees the connection on both the success and the failure path.
            ServiceManager.DBConnManager.freeConnection(con);
        }
        return stats;
    }
    
}
