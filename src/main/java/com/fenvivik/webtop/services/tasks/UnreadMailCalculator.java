package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.elements.FolderStats;
import com.fenvivik.webtop.people.Account;

import java.util.Hashtable;

/**
 * Caches the number of unread emails per account and folder.
 */
public class UnreadMailCalculator {

  /**
   * Integer accountID -> Hashtable of Integer folderID -> Integer unread count.
   */
  private static Hashtable counts = new Hashtable();

  private static Hashtable folders(int accountID) {
    synchronized (counts) {
      Hashtable ht = (Hashtable) counts.get(Integer.valueOf(accountID));
      if (ht == null) {
        ht = new Hashtable();
        counts.put(Integer.valueOf(accountID), ht);
      }
      return ht;
    }
  }

  public static int getUnreadEmailCount(int accountID, int folderID) {
    Hashtable ht = folders(accountID);
    Integer count = (Integer) ht.get(Integer.valueOf(folderID));
    if (count == null) {
      try {
        count = Integer.valueOf(FolderStats.readEmail(folderID).getNumNotViewed());
        ht.put(Integer.valueOf(folderID), count);
      } catch (Exception e) {
        ServiceManager.errorLog.log("Error in UnreadMailCalculator.getUnreadEmailCount: " + e.toString());
        return 0;
      }
    }
    return count.intValue();
  }

  /**
   * Drops the account's counts; they are counted again when next asked for.
   */
  public static void requestUpdate(Account account) {
    counts.remove(Integer.valueOf(account.getAccountID()));
  }

  public static void adjustCount(Account account, int folderID, int delta) {
    Hashtable ht = folders(account.getAccountID());
    synchronized (ht) {
      Integer count = (Integer) ht.get(Integer.valueOf(folderID));
      if (count != null) {
        ht.put(Integer.valueOf(folderID), Integer.valueOf(Math.max(0, count.intValue() + delta)));
      }
    }
  }

  public static void setCount(Account account, int folderID, int count) {
    folders(account.getAccountID()).put(Integer.valueOf(folderID), Integer.valueOf(count));
  }
}
