/*
 * Maps one row of the GATEWAY_INFO table to an object and back. It offers a static read by ID,
 * instance insert and update, and static deletes by row ID or by IM profile ID. Each operation
 * takes a connection from ServiceManager.DBConnManager, runs one prepared statement and returns
 * the connection in a finally block. insert assigns the row ID from a named sequence, so callers
 * fill the other fields, call insert, and then use the assigned ID for later update or delete. Any
 * failure, including a missing connection, is rethrown as a SQLException whose message carries the
 * original text.
 */
package com.fenvivik.webtop.people;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.utility.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
  *
  * The GatewayInfo object represents data stored in the GATEWAY_INFO table.
  * Its purpose is to hold jabber gateway information
  * like aim and yahoo username, password, type, etc.
  *
  */
public class GatewayInfo {
   private static final String CLASSNAME = "GatewayInfo";

   /**
    * Sequence read by insert to assign gatewayInfoID.
    */
   public static final String SEQUENCE_NAME = "GATEWAY_INFO_ID";
   private int gatewayInfoID;
   private int imProfileID;
   private String type;
   private String serverJid;
   private String username;
   private String password;
   private String infoText1;
   private String infoText2;
   private String infoText3;

   /**
    * insert binds its nine placeholders by position, so the column order here must stay the same
    * as the order of setXxx calls there. readByID reads columns by name, so order does not matter
    * for reading.
    */
   public static String columnList = " GATEWAY_INFO_ID, IM_PROFILE_ID, TYPE, SERVER_JID, USERNAME, PASSWORD, INFO_TEXT1, INFO_TEXT2, INFO_TEXT3  ";
   /**
    * The same nine columns qualified with the table name, so they stay unambiguous when
    * GATEWAY_INFO is joined with tables that share column names.
    */
   public static String joinColumnList = " GATEWAY_INFO.GATEWAY_INFO_ID, GATEWAY_INFO.IM_PROFILE_ID, GATEWAY_INFO.TYPE, GATEWAY_INFO.SERVER_JID, GATEWAY_INFO.USERNAME, GATEWAY_INFO.PASSWORD, GATEWAY_INFO.INFO_TEXT1, GATEWAY_INFO.INFO_TEXT2, GATEWAY_INFO.INFO_TEXT3  ";

   public int getGatewayInfoID() { return gatewayInfoID; }
   public int getImProfileID() { return imProfileID; }
   public String getType() { return type; }
   public String getServerJid() { return serverJid; }
   public String getUsername() { return username; }
   public String getPassword() { return password; }
   public String getInfoText1() { return infoText1; }
   public String getInfoText2() { return infoText2; }
   public String getInfoText3() { return infoText3; }

   public void setGatewayInfoID( int value ) { gatewayInfoID = value; }
   public void setImProfileID( int value ) { imProfileID = value; }
   public void setType( String value ) { type = value; }
   public void setServerJid( String value ) { serverJid = value; }
   public void setUsername( String value ) { username = value; }
   public void setPassword( String value ) { password = value; }
   public void setInfoText1( String value ) { infoText1 = value; }
   public void setInfoText2( String value ) { infoText2 = value; }
   public void setInfoText3( String value ) { infoText3 = value; }

   public GatewayInfo() {
   } // default constructor

   /**
    * Reads each column by name from the current row, so the caller must have moved the cursor onto
    * a row. Under JDBC, getInt yields 0 for a SQL NULL and getString yields null.
    */
   private GatewayInfo( ResultSet rset ) throws SQLException {
      gatewayInfoID = rset.getInt( "GATEWAY_INFO_ID" );
      imProfileID = rset.getInt( "IM_PROFILE_ID" );
      type = rset.getString( "TYPE" );
      serverJid = rset.getString ( "SERVER_JID" );
      username = rset.getString ( "USERNAME" );
      password = rset.getString ( "PASSWORD" );
      infoText1 = rset.getString ( "INFO_TEXT1" );
      infoText2 = rset.getString ( "INFO_TEXT2" );
      infoText3 = rset.getString ( "INFO_TEXT3" );
   } // end constructor GatewayInfo( rset )

   /**
    * Returns null when no row has the given ID; an exception is thrown only on a database or
    * connection failure.
    */
   public static GatewayInfo readByID( int id ) throws SQLException {
      GatewayInfo obj = null;

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      StringBuffer buf = new StringBuffer(500);

      try {
         buf.setLength(0);

         buf.append( "SELECT "                                              );
         buf.append( columnList                                             );
         buf.append( " FROM GATEWAY_INFO "                                    );
         buf.append( "WHERE GATEWAY_INFO_ID = ? "                                  );

         con = ServiceManager.DBConnManager.getConnection();

         // A null connection is turned into an exception so the catch below reports it the same
         // way as any other failure.
         if( con == null ) {
            throw new SQLException( "Unable to get database connection!" );
         } // end if

         stmt = con.prepareStatement( buf.toString());
         stmt.setInt( 1, id );

         rs = stmt.executeQuery();

         // Only the first returned row is read into the object.
         if( rs.next()) {
            obj = new GatewayInfo( rs );
         } // end if
      } catch( Exception e ) {
         // Any exception, SQL or otherwise, is rethrown as a SQLException whose message includes
         // the original exception's text.
         throw new SQLException( "Find failed in GatewayInfo.findByID(): " + e.toString() );
      } finally {
         // The result set and statement are closed before the connection is released back to the
         // manager.
         if( rs != null )   rs.close();
         if( stmt != null ) stmt.close();

         // Also reached with a null connection when getConnection returned null.
         ServiceManager.DBConnManager.freeConnection( con );
      } // end finally

      return obj;
   } // end method readByID( id )

   /**
    * Writes a new row under an ID taken from the sequence. Any gatewayInfoID already set on the
    * object is replaced, and the new value stays on the object even if the insert then fails.
    */
   public void insert() throws SQLException {
      Connection con = null;
      PreparedStatement stmt = null;

      StringBuffer buf = new StringBuffer( 500 );

      try {
         buf.setLength(0);

         buf.append( "INSERT INTO GATEWAY_INFO" );
         buf.append( "(" );
         buf.append( columnList            );
         buf.append( ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ? )" );

         con = ServiceManager.DBConnManager.getConnection();

         if( con == null ) {
            throw new SQLException( "Unable to get database connection!" );
         } // end if

         stmt = con.prepareStatement( buf.toString() );

         // The sequence is read on the same connection before the insert runs, and the result is
         // cast to int to fit the ID field.
         setGatewayInfoID( (int) Sequence.getSequence( con, SEQUENCE_NAME ) );
         stmt.setInt( 1, getGatewayInfoID() );
         stmt.setInt( 2, getImProfileID() );

         // A null field is bound with setNull as VARCHAR so the column receives SQL NULL. Each of
         // the six text columns, positions 3 to 9 except the ID and profile, follows this pattern.
         if (getType() == null) {
        	 stmt.setNull( 3, Types.VARCHAR);
         } else {
        	 stmt.setString( 3, getType() );
         }
        
         if (getServerJid() == null) {
        	 stmt.setNull( 4, Types.VARCHAR);;
        } else {
        	 stmt.setString( 4, getServerJid() );
        }
       
        if (getUsername() == null) {
      	  stmt.setNull( 5, Types.VARCHAR);
        } else {
      	  stmt.setString( 5, getUsername() );
        }

        if (getPassword() == null) {
        	stmt.setNull( 6, Types.VARCHAR);
        } else {
        	stmt.setString( 6, getPassword());
        }
        
       if (getInfoText1() == null) {
       	stmt.setNull( 7, Types.VARCHAR);
       } else {
       	stmt.setString( 7, getInfoText1());
       }
        
       if (getInfoText2() == null) {
       	stmt.setNull( 8, Types.VARCHAR);
       } else {
       	stmt.setString( 8, getInfoText2());
       }
        
       if (getInfoText3() == null) {
       	stmt.setNull( 9, Types.VARCHAR);
       } else {
       	stmt.setString( 9, getInfoText3());
       }
        

         // Runs after all nine parameters are bound; a missing binding would make the driver
         // reject the statement.
         stmt.executeUpdate();
      } catch (Exception e) {
         throw new SQLException( "Exception caught in GatewayInfo.insert(): " + e.toString() );
      } finally {
         if( stmt != null ) stmt.close();

         ServiceManager.DBConnManager.freeConnection( con );
      } // end finally
   } // end method insert()

   /**
    * Rewrites every column except the ID on the row whose ID matches gatewayInfoID. An ID that
    * matches no row changes nothing and raises no error.
    */
   public void update() throws SQLException {
      Connection con = null;
      PreparedStatement stmt = null;

      StringBuffer buf = new StringBuffer( 500 );
      int updateCount = 0;

      try {
         buf.setLength( 0 );

         buf.append( "UPDATE GATEWAY_INFO "    );
         buf.append( "SET  "                         );
         buf.append( "     IM_PROFILE_ID = ?, "      );
         buf.append( "     TYPE = ?, " );
         buf.append( "     SERVER_JID = ?, " );
         buf.append( "     USERNAME = ?, " );
         buf.append( "     PASSWORD = ?, " );
         buf.append( "     INFO_TEXT1 = ?, " );
         buf.append( "     INFO_TEXT2 = ?, " );
         buf.append( "     INFO_TEXT3 = ? " );
         buf.append( "WHERE GATEWAY_INFO_ID = ? "        );

         con = ServiceManager.DBConnManager.getConnection();
         if( con == null ) {
            throw new SQLException( "Unable to get database connection!" );
         } // end if

         stmt = con.prepareStatement( buf.toString() );

         // Positions here are shifted from insert because the ID is absent from the SET list:
         // IM_PROFILE_ID is 1, TYPE is 2, through INFO_TEXT3 at 8.
         stmt.setInt( 1, getImProfileID() );

         if (getType() == null) {
             stmt.setNull( 2, Types.VARCHAR);
         } else {
             stmt.setString( 2, getType() );
         }
        
              if (getServerJid() == null) {
             	 stmt.setNull( 3, Types.VARCHAR);;
             } else {
             	 stmt.setString( 3, getServerJid() );
             }
            
             if (getUsername() == null) {
           	  stmt.setNull( 4, Types.VARCHAR);
             } else {
           	  stmt.setString( 4, getUsername() );
             }

             if (getPassword() == null) {
             	stmt.setNull( 5, Types.VARCHAR);
             } else {
             	stmt.setString( 5, getPassword());
             }
             
            if (getInfoText1() == null) {
            	stmt.setNull( 6, Types.VARCHAR);
            } else {
            	stmt.setString( 6, getInfoText1());
            }
             
            if (getInfoText2() == null) {
            	stmt.setNull( 7, Types.VARCHAR);
            } else {
            	stmt.setString( 7, getInfoText2());
            }
             
            if (getInfoText3() == null) {
            	stmt.setNull( 8, Types.VARCHAR);
            } else {
            	stmt.setString( 8, getInfoText3());
            }

         
         // The ID is bound last, at 9, matching the WHERE placeholder that follows the eight SET
         // columns.
         stmt.setInt( 9, getGatewayInfoID());

         stmt.executeUpdate();
      } catch( Exception e ) {
         throw new SQLException( "Exception caught in GatewayInfo.update(): " + e.toString() );
      } finally {
         if( stmt != null ) stmt.close();
         ServiceManager.DBConnManager.freeConnection( con );
      } // end finally
   } // end method update()

   /**
    * Deletes the row with this ID; an ID with no row deletes nothing and is not an error.
    */
   public static void deleteByID( int id ) throws SQLException {
      Connection con = null;
      PreparedStatement stmt = null;

      StringBuffer buf = new StringBuffer( 500 );

      try {
         buf.setLength(0);

         buf.append( "DELETE FROM GATEWAY_INFO "  );
         buf.append( "WHERE GATEWAY_INFO_ID = ? " );

         con = ServiceManager.DBConnManager.getConnection();
         if( con == null ) {
            throw new SQLException( "Unable to get database connection!" );
         } // end if

         stmt = con.prepareStatement( buf.toString() );
         stmt.setInt( 1, id );

         stmt.executeUpdate();
      } catch (Exception e) {
         throw new SQLException( "Exception caught in GatewayInfo.deleteByID(): " + e.toString() );
      } finally {
         if( stmt != null ) stmt.close();
         ServiceManager.DBConnManager.freeConnection( con );
      } // end finally
   } // end method deleteByID( id )

   /**
    * Deletes every gateway row whose IM_PROFILE_ID matches in one statement. A profile with three
    * gateway rows loses all three, and a profile with none is not an error.
    */
   public static void deleteByProfileID( int id ) throws SQLException {
      Connection con = null;
      PreparedStatement stmt = null;

      StringBuffer buf = new StringBuffer( 500 );

      try {
         buf.setLength(0);

         buf.append( "DELETE FROM GATEWAY_INFO "  );
         buf.append( "WHERE IM_PROFILE_ID = ? " );

         con = ServiceManager.DBConnManager.getConnection();
         if( con == null ) {
            throw new SQLException( "Unable to get database connection!" );
         } // end if

         stmt = con.prepareStatement( buf.toString() );
         stmt.setInt( 1, id );

         stmt.executeUpdate();
      } catch (Exception e) {
         throw new SQLException( "Exception caught in GatewayInfo.deleteByProfileID(): " + e.toString() );
      } finally {
         if( stmt != null ) stmt.close();
         ServiceManager.DBConnManager.freeConnection( con );
      } // end finally
   }
}
