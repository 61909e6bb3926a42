/*
 * Works out each account's used storage as the summed ELEMENT_SIZE of its ELEMENT rows plus that
 * of its EMAIL rows, and stores it in the "account_quotas" cache under the account ID.
 * checkCondition does this for every account returned by Account.readAll, while run does it for
 * the one Account held in the session's ACCOUNT attribute, so session must be set before the
 * thread starts. getQuotaValue runs both sums on one pooled connection and writes the used bytes
 * and percentage onto the Account.
 */
package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.service.tasks.TaskConditionInterface;
import com.fenvivik.webtop.people.Account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class QuotaCalculator extends Thread implements TaskConditionInterface {
  public HttpSession session = null;

  public QuotaCalculator() {
  }

  public Object checkCondition() throws Exception {
    ServiceManager.debugLog.log("Calculating quota values...");
    Account acct = null;
    ArrayList accounts = Account.readAll();

    for (int i = 0; i < accounts.size(); i++) {
      acct = (Account)accounts.get(i);
      // An SQLException here ends the loop, so accounts after the failing one are not cached on
      // this pass.
      getQuotaValue(acct);
      CacheManager.add("account_quotas", new Integer(acct.getAccountID()),
                       new Long(acct.getUsedQuota()), 0, 10000, false);
    }
    return null;
  }

  /**
   * Runs the quota calculation routine for a specific user
   */
  public void run() {
    if (session == null) {
      return;
    }
    Account acct = (Account) session.getAttribute("ACCOUNT");
    try {
      getQuotaValue(acct);
    } catch (Exception e) {
      String err = "QuotaCalculator.run(): An error occured during quota calculation: " + e.toString();
      ServiceManager.errorLog.log(err);
      System.out.println(err);
    }
    // This runs even when the calculation failed, so the cache then receives whatever used quota
    // the Account already held.
    CacheManager.add("account_quotas", new Integer(acct.getAccountID()),
                     new Long(acct.getUsedQuota()), 0, 10000, true);
  }

  public void getQuotaValue(Account acct) throws SQLException {
    Connection con = null;
    ArrayList list = new ArrayList();
    // add all element-related sizes
    String SQL = new StringBuffer("select sum(ELEMENT_SIZE) from ELEMENT where ACCOUNT_ID = ?").toString();
    try {
      if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
        throw new SQLException("Unable to get database connection!");
      }
      PreparedStatement stmt = con.prepareStatement(SQL);
      stmt.setInt(1, acct.getAccountID());
      ResultSet rset = stmt.executeQuery();
      long numBytes = 0;
      if (rset.next()) {
        // SUM over no rows gives SQL NULL, which getLong reads as 0, so an account with no rows
        // adds nothing.
        numBytes = rset.getLong(1);
      }
      rset.close();
      stmt.close();

      // now run this for email message sizes
      SQL = "select sum(ELEMENT_SIZE) from EMAIL where ACCOUNT_ID = ?";
      stmt = con.prepareStatement(SQL);
      stmt.setInt(1, acct.getAccountID());
      rset = stmt.executeQuery();
      if (rset.next()) {
        numBytes += rset.getLong(1);
      }
      rset.close();
      stmt.close();

      acct.setUsedQuota(numBytes);
      if (acct.getQuotaSize() > 0) {
        // Quota size is taken as megabytes; for example, a 50 MB quota is 52428800 bytes, and
        // 13107200 used bytes gives 1310720000 / 52428800 = 25 percent, with integer division
        // truncating. A quota of 0 or less leaves the percentage unchanged.
        acct.setUsedQuotaPercent((int)(acct.getUsedQuota() * 100 / (acct.getQuotaSize() * 1024 * 1024)));
      }
    } catch (SQLException e) {
      // Only the original message is kept; the finally block still returns the connection.
      throw new SQLException("SQL Error in account.setQuotaValues() ." + e.getMessage());
    } finally {
      ServiceManager.DBConnManager.freeConnection(con);
    }
  }

}
