/*
 * Stores and queries the ELEMENT_GROUP rows that tag an element with a group name. Each method
 * takes its own connection from ServiceManager.DBConnManager, throws SQLException when none is
 * available, and frees it in a finally block, so no connection or transaction is shared between
 * calls. The insert draws its new ID from the ELEMENT_GROUP_ID sequence.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * ElementGroup
 *
 *      Class containing data for an element group.
 *
 */
public class ElementGroup implements java.io.Serializable {
    /**
     * Stays -1 until insert assigns a sequence value, so -1 marks a group not yet stored; objects
     * built by readByAccountID keep -1 as well.
     */
    private int elementGroupID = -1;
    private int elementID;
    private String groupName;

    /**
     * The column order here fixes the result indexes 1 to 3 read in readByElementID, so reordering
     * it means changing those getter calls too.
     */
    public static final String columnList = " ELEMENT_GROUP_ID, ELEMENT_ID, GROUP_NAME ";

    public void setElementGroupID(int id) {
        this.elementGroupID = id;
    }
    public void setElementID(int id) {
        this.elementID = id;
    }
    public void setGroupName(String name) {
        this.groupName = name;
    }


    public int getElementGroupID() {
        return this.elementGroupID;
    }
    public int getElementID() {
        return this.elementID;
    }
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * Returns one ElementGroup per row of the element, sorted by group name; an element with no
     * groups gives an empty list, not null. A SQLException is rethrown as a new one whose message
     * carries the original text.
     */
    public static ArrayList readByElementID(int elementID) throws SQLException {
        ElementGroup eg = null;
        ArrayList al = new ArrayList();
        Connection con = null;
        String query = new String();

        try {
            con = ServiceManager.DBConnManager.getConnection();
            if (con == null) {
                throw (new SQLException("Connection not available"));
            }

            query = new StringBuffer().append("select ").append(ElementGroup.columnList).append (
                         " from ELEMENT_GROUP where ELEMENT_ID = ? order by GROUP_NAME").toString();
            PreparedStatement stmt = con.prepareStatement(query);
            stmt.setInt(1, elementID);

            ResultSet rset = stmt.executeQuery();

            while (rset.next()) {
                eg = new ElementGroup();
                eg.setElementGroupID(rset.getInt(1));
                eg.setElementID(rset.getInt(2));
                eg.setGroupName(rset.getString(3));
                al.add(eg);
            }

            rset.close();
            stmt.close();
        } catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in ElementGroup.readByElementID: ").append(e.getMessage()).toString());
        } finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        return (al);
    }

    /**
     * Joins ELEMENT_GROUP to ELEMENT to collect the group names used on any element of the
     * account; distinct collapses a name shared by several elements into one entry. The returned
     * objects carry only the name, with elementID left at 0 and the ID at -1.
     */
    public static ArrayList readByAccountID(int accountID) throws SQLException {
        ElementGroup eg = null;
        ArrayList al = new ArrayList();
        Connection con = null;
        String query = new String();

        try {
            con = ServiceManager.DBConnManager.getConnection();
            if (con == null) {
                throw (new SQLException("Connection not available"));
            }

            query = new StringBuffer().append("select distinct EG.GROUP_NAME ").append(
                    " from ELEMENT_GROUP EG, ELEMENT E ").append(
                    " where EG.ELEMENT_ID = E.ELEMENT_ID ").append(
                    "   and E.ACCOUNT_ID = ?  order by EG.GROUP_NAME").toString();
            PreparedStatement stmt = con.prepareStatement(query);
            stmt.setInt(1, accountID);

            ResultSet rset = stmt.executeQuery();

            while (rset.next()) {
                eg = new ElementGroup();
                eg.setGroupName(rset.getString(1));
                al.add(eg);
            }

            rset.close();
            stmt.close();
        } catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in ElementGroup.readByElementID: ").append(e.getMessage()).toString());
        } finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        return (al);
    }

    public void insert() throws Exception {
        Connection con = null;
        String query = new String();

        try {
            con = ServiceManager.DBConnManager.getConnection();
            if (con == null) {
                throw (new SQLException("Connection not available"));
            }

            // The ID is set on this object before the insert runs, so after success the caller's
            // object holds its new ID and any ID set earlier is replaced.
            setElementGroupID(new Long(Sequence.getSequence(con, "ELEMENT_GROUP_ID")).intValue());

            query = new StringBuffer().append("insert into ELEMENT_GROUP (ELEMENT_GROUP_ID, ELEMENT_ID, GROUP_NAME) ").append(" values (?, ?, ?)").toString();
            PreparedStatement stmt = con.prepareStatement(query);
            stmt.setInt(1, getElementGroupID());
            stmt.setInt(2, getElementID());
            stmt.setString(3, getGroupName());
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("SQL Error in ElementGroup.insert: ").append(e.getMessage()).toString());
        } finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Removes every group row of the element in one statement; zero matching rows is not an error.
     * Any failure, including a missing connection, is rethrown as a plain Exception carrying the
     * original exception's toString.
     */
    public static void deleteByElementID(int elementID) throws Exception {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ServiceManager.DBConnManager.getConnection();
            if (con == null) {
                throw (new SQLException("Connection not available"));
            }

            String query = "delete from ELEMENT_GROUP where ELEMENT_ID = ?";
            stmt = con.prepareStatement(query);
            stmt.setInt(1, elementID);
            stmt.executeUpdate();

        } catch (Exception e) {
            throw new Exception(new StringBuffer().append("Exception caught in ElementGroup.deleteByElementID: ").append(e.toString()).toString());
        } finally {
            // stmt is still null when the failure came before the statement was prepared, hence
            // the check.
            if (stmt != null) {
                stmt.close();
            }

            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

}
