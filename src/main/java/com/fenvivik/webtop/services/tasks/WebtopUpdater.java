package com.fenvivik.webtop.services.tasks;

import com.echomine.jabber.JabberPresenceMessage;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.people.Account;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Pending notices for the browser's periodic poll (servlet WebtopUpdate), per logged-in account.
 * Commands are written like IMChatTask's: fields separated by "@|}", each command ended by "~%^%`".
 */
public class WebtopUpdater {

  /**
   * Integer accountID -> Hashtable of pending notices: "EMAIL" -> "Y" (new mail),
   * "PRESENCE" -> ArrayList of JabberPresenceMessage subscription requests.
   */
  public static Hashtable sessionInfo = new Hashtable();

  private static Hashtable getAccountInfo(Account account) {
    synchronized (sessionInfo) {
      Integer acctID = Integer.valueOf(account.getAccountID());
      Hashtable ht = (Hashtable) sessionInfo.get(acctID);
      if (ht == null) {
        ht = new Hashtable();
        sessionInfo.put(acctID, ht);
      }
      return ht;
    }
  }

  /**
   * Returns the commands pending for the account, or null when there are none:
   * CMD_NEW_EMAIL (new mail arrived) and CMD_PRESENCE@|}from@|}to (a subscription request,
   * announced once; answered through WebtopUpdate?TYPE=PRESENCE).
   */
  public static String updateRequest(Account account, HttpSession session) throws Exception {
    Hashtable ht = getAccountInfo(account);
    StringBuffer cmd = new StringBuffer();
    synchronized (ht) {
      if (ht.remove("EMAIL") != null) {
        cmd.append("CMD_NEW_EMAIL").append("~%^%`");
      }
      ArrayList presences = (ArrayList) ht.get("PRESENCE");
      if (presences != null) {
        ArrayList announced = (ArrayList) ht.get("PRESENCE_SENT");
        for (int i = 0; i < presences.size(); i++) {
          JabberPresenceMessage msg = (JabberPresenceMessage) presences.get(i);
          if (announced == null || !announced.contains(msg)) {
            cmd.append("CMD_PRESENCE").append("@|}");
            cmd.append(msg.getFrom()).append("@|}");
            cmd.append(msg.getTo());
            cmd.append("~%^%`");
          }
        }
        ht.put("PRESENCE_SENT", new ArrayList(presences));
      }
    }
    return cmd.length() == 0 ? null : cmd.toString();
  }

  public static void addSubscribeRequest(JabberPresenceMessage msg, Account account, IMJabberUser user) {
    Hashtable ht = getAccountInfo(account);
    synchronized (ht) {
      ArrayList presences = (ArrayList) ht.get("PRESENCE");
      if (presences == null) {
        presences = new ArrayList();
        ht.put("PRESENCE", presences);
      }
      presences.add(msg);
    }
  }
}
