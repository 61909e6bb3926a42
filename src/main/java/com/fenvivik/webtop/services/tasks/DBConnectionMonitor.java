/*
 * Probes the shared database pool with a read of the ACCOUNT_ID row in the sequence table and
 * rebuilds the pool when that probe fails. checkCondition borrows a connection, runs the query and
 * calls restartConnectionPool when no connection comes back, an SQLException is thrown or the
 * value read is below 1; it returns null when it completes. restartConnectionPool destroys the
 * current ServiceManager.DBConnManager and puts a newly created pool in its place.
 */
package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskConditionInterface;
import com.fenvivik.webtop.utility.Constants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Monitors the connection pool and resets it when necessary
 */
public class DBConnectionMonitor implements TaskConditionInterface {

  /**
   * Default constructor
   */
  public DBConnectionMonitor() {
    super();
  }


  public Object checkCondition() throws Exception {
    Connection con = null;
    Statement stmt = null;
    ResultSet rset = null;
    try {
      if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
        throw new SQLException("Unable to get database connection!");
      }
      // execute SQL against a table known to be populated (SEQUENCE)
      // query by a value that will almost always exist, so we should be able to get results fast
      stmt = con.createStatement();
      rset = stmt.executeQuery("select CURRENT_VALUE from " + Constants.SEQUENCE_NAME + " where NAME = 'ACCOUNT_ID'");
      // A missing row or a value of 0 or less is treated as a broken pool, the same as a failed
      // query.
      if (!rset.next() || rset.getInt(1) < 1) {
        restartConnectionPool();
      }
    } catch (SQLException e) {
      // If the restart itself throws, the exception leaves checkCondition after the finally block
      // runs.
      restartConnectionPool();
    } finally {
      if (rset != null) {
        rset.close();
      }
      if (stmt != null) {
        stmt.close();
      }
      // The field is read here, after any restart, so the connection is handed to whichever pool
      // is current at that moment.
      ServiceManager.DBConnManager.freeConnection(con);
    }
    return null;
  }


  private void restartConnectionPool() throws Exception {
    ServiceManager.errorLog.log("Restarting connection pool...");
    try {
      // Shutdown errors are only logged, so a new pool is still built.
      ServiceManager.DBConnManager.destroy(0);
    } catch (Exception e) {
      ServiceManager.errorLog.log("Error shutting down connection pool: " + e.toString());
    }
    try {
      // A failure here is logged and rethrown, leaving the static field pointing at the destroyed
      // pool.
      ServiceManager.DBConnManager = ServiceManager.createConnectionPool();
    } catch (Exception e) {
      String err = "Error starting connection pool: " + e.toString();
      ServiceManager.errorLog.log(err);
      throw new Exception(err);
    }
    ServiceManager.errorLog.log("  ...connection pool has been restarted.");
  }
}
