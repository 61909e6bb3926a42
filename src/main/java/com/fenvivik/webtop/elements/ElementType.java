/*
 * Maps ELEMENT_TYPE rows (name, description, extension, MIME type, icon URL) to objects and looks
 * them up by ID or by file extension. Both lookups check the CacheManager region "elementType"
 * first, the ID lookup keyed by an Integer and the extension lookup keyed by the extension String,
 * and both store their result there afterwards. getElementType only resolves an extension to an ID
 * and then calls read, so the full object is built in one place; an extension with no row resolves
 * to the UNKNOWN_TYPE entry.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ElementType.java
 *
 * a wrapper class for the element types
 *
 */
public class ElementType implements java.io.Serializable {

    // type used when no type matches an extension
    public static final int UNKNOWN_TYPE = 14;

    private int elementTypeID;
    private String name;
    private String description;
    private String extension;
    private String mimeType;
    private String iconURL;

    /**
     * The column order fixes the indexes 1 to 6 that read uses when it fills an ElementType.
     */
    private static final String selector = new StringBuffer().append("select").append (
           " ELEMENT_TYPE_ID,").append(
           " NAME,").append(
           " DESCRIPTION,").append(
           " EXTENSION,").append(
           " MIME_TYPE,").append(
           " ICON_URL").append(
           " from ELEMENT_TYPE").toString();

    /**
     * read appends the int ID directly after this text, so ID 7 gives a query ending in "where
     * ELEMENT_TYPE_ID = 7".
     */
    private static final String selectID = new StringBuffer(selector).append(
            " where ELEMENT_TYPE_ID = ").toString();

    public int getElementTypeID() { return elementTypeID; }
    public String getDescription() { return description; }
    public String getExtension() { return extension; }
    public String getName() { return name; }
    public String getMimeType() { return mimeType; }
    public String getIconURL() { return iconURL; }

    public void setElementTypeID(int id) { elementTypeID = id; }
    public void setDescription(String desc) { description = desc; }
    public void setExtension(String ext) { extension = ext; }
    public void setName(String name) { this.name = name; }
    public void setMimeType(String type) { mimeType = type; }
    public void setIconURL(String url) { iconURL = url; }

    /**
     * Returns the cached type when present; otherwise it queries by ID, stores the outcome in the
     * cache and returns it. Any SQLException, including the missing-connection one thrown inside
     * the try, is rethrown with "ElementType.read(): " prefixed to the original exception's text.
     */
    public static ElementType read(int elementTypeID) throws SQLException {
        ElementType elementType = null;

        // first try to get it from the cache
        elementType = (ElementType) CacheManager.get("elementType",
                new Integer(elementTypeID));
        if (elementType != null) {
            return elementType;
        }

        Connection conn = null;
        try {
            // type is not in the cache, go ahead and query the database
            if ((conn = ServiceManager.DBConnManager.getConnection()) == null) {
                throw new SQLException("Unable to get database connection!");
            }

            String select = new StringBuffer(selectID).append(elementTypeID).toString();

            Statement stmt = conn.createStatement();
            stmt.executeQuery(select);
            ResultSet rs = stmt.getResultSet();
            // If no row matches, elementType stays null, and that null is both passed to the cache
            // and returned.
            if (rs.next()) {
                elementType = new ElementType();
                elementType.setElementTypeID(rs.getInt(1));
                elementType.setName(rs.getString(2));
                elementType.setDescription(rs.getString(3));
                elementType.setExtension(rs.getString(4));
                elementType.setMimeType(rs.getString(5));
                elementType.setIconURL(rs.getString(6));
            }
            rs.close();
            stmt.close();
            // add the element to the cache
            CacheManager.addObject("elementType", new Integer(elementTypeID),
                    elementType);
        } catch (SQLException e) {
            throw new SQLException(new StringBuffer().append("ElementType.read(): ").
                    append(e).toString());
        } finally {
            ServiceManager.DBConnManager.freeConnection(conn);
        }
        return elementType;
    }

    /**
     * Checks the cache by extension first; on a miss it looks up the type ID whose EXTENSION
     * equals the given text, so an extension with no matching row falls back to
     * read(UNKNOWN_TYPE), that is read(14). The match is an equality test, so the text must equal
     * the stored value as the database compares it.
     */
    public static ElementType getElementType(String extension) throws SQLException {
        Connection conn = null;
        ElementType e = null;

        // first try to get it from the cache
        e = (ElementType) CacheManager.get("elementType", extension);
        if (e != null) {
            return e;
        }

        if ((conn = ServiceManager.DBConnManager.getConnection()) != null) {
            String select = new StringBuffer(selector).
                    append(" where EXTENSION = ?").toString();
            try {
                PreparedStatement stmt = conn.prepareStatement(select);
                stmt.setString(1, extension);
                stmt.executeQuery();
                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    // get from cache or database
                    e = read(rs.getInt(1));
                } else {
                    // get default type from cache or database
                    e = read(UNKNOWN_TYPE);
                }
                rs.close();
                stmt.close();
                // add the element to the cache
                CacheManager.addObject("elementType", extension, e);
            } catch (SQLException f) {
                throw new SQLException(new StringBuffer().append("ElementType.getElementType(): ").
                        append(f).toString());
            } finally {
                ServiceManager.DBConnManager.freeConnection(conn);
            }
        } else {
            // Thrown outside the try, so unlike in read this message is not wrapped again by a
            // catch block.
            throw new SQLException("ElementType.getElementType(): No database connection.");
        }
        return e;
    }
}
