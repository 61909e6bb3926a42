package com.fenvivik.webtop.services.tasks;

import com.echomine.jabber.JID;
import com.echomine.jabber.JabberChatMessage;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskConditionInterface;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.im.MessageThread;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Checks to see if incoming messages came in from a jabber server.  If so, they
 * are routed to the appropriate chat
 */
public class IMChatTask implements TaskConditionInterface {
  /**
   * The hashtable containing the pending chat messages for each JID that have
   * not yet been sent to the client.
   */
  public static Hashtable chatInfo = new Hashtable();

  /**
   * The hashtable contain the last times a particular user requested updates to their IM chat.
   * If the user hasn't requested an update in more than 60 seconds, then the IM account
   * is assumed to be "away"
   */
  public static Hashtable chatCheck = new Hashtable();
  public static Hashtable tabUpdate = new Hashtable();


  public IMChatTask() {

  }


  public Object checkCondition() throws Exception {
    Date now = new Date();
    String jid = null;

    // remove any users from chatCheck that haven't checked in for more than
    // 60 seconds
    Enumeration enumeration = chatCheck.keys();
    while (enumeration.hasMoreElements()) {
      jid = (String)enumeration.nextElement();
      Date lastCheckTime = (Date)chatCheck.get(jid);
      if (lastCheckTime != null && now.getTime() - lastCheckTime.getTime() > 1000 * 60) {
        chatInfo.remove(jid);
        chatCheck.remove(jid);
      }
    }
    return null;
  }

  public static MessageThread getMostRecentThread(ArrayList profiles) {
    if (profiles == null || profiles.size() == 0) {
      return null;
    }
    ImProfile profile = null;
    IMJabberUser jabberUser = null;
    MessageThread msgThread = null;
    Date threadTime = null;
    MessageThread recentThread = null;
    Date recentTime = null;
    for (int i = 0; i < profiles.size(); i++) {
      profile = (ImProfile) profiles.get(i);
      if (profile.isLoggedIn()) {
        jabberUser = profile.getJabberUser();
        HashMap msgThreads = jabberUser.getMessageThreads();
        if (msgThreads != null && msgThreads.size() > 0) {
          String threadID = null;
          Iterator it = msgThreads.keySet().iterator();
          while (it.hasNext()) {
            threadID = (String) it.next();
            msgThread = (MessageThread)msgThreads.get(threadID);
            threadTime = msgThread.getLastMessageReceiveTime();
            if (threadTime != null && (recentThread == null || threadTime.getTime() > recentTime.getTime())) {
              recentThread = msgThread;
              recentTime = threadTime;
            }
          }
        }
      }
    }
    return recentThread;
  }

  public static void addIMMessage(Account account, JabberChatMessage msg, IMJabberUser jabberUser) {
    String jid = jabberUser.getJID().toString();
    // an update request takes the list out of chatInfo under the same lock
    synchronized (chatInfo) {
      ArrayList messages = (ArrayList)chatInfo.get(jid);
      if (messages == null) {
        messages = new ArrayList();
        messages.add(msg);
        chatInfo.put(jid, messages);
      } else {
        messages.add(msg);
      }
    }
    MessageThread msgThread = null;
    HashMap threads = jabberUser.getMessageThreads();
    if (threads == null) {
      threads = new HashMap();
      threads.put(msg.getThreadID(), new MessageThread(msg));
      createThreadProfileMapping(account, msg);
      setTabUpdateFlag(account);
    } else {
      msgThread = (MessageThread) threads.get(msg.getThreadID());
      if (msgThread == null) {
        threads.put(msg.getThreadID(), new MessageThread(msg));
        createThreadProfileMapping(account, msg);
        setTabUpdateFlag(account);
      } else {
        msgThread.addNewMessage(msg);
      }
    }
    jabberUser.setMessageThreads(threads);
  }

  private static void setTabUpdateFlag(Account account) {
    tabUpdate.put(new Integer(account.getAccountID()), "1");
  }

  private static void createThreadProfileMapping(Account account, JabberChatMessage msg) {
    try {
      JID jid = new JID(msg.getTo());
      ImProfile profile = account.getProfileByJID(jid.getJIDWithoutResource());
      if (profile == null) {
        // you received this message, meaning the sender is not you!
        jid = new JID(msg.getFrom());
        profile = account.getProfileByJID(jid.getJIDWithoutResource());
      }
      account.addThreadProfileMap(msg.getThreadID(), profile);
    } catch (Exception e) {
      String errmsg = "Error parsing JID \"" 
                          + msg.getTo() 
                          + "\" in IMChatTask.addIMMessage(): "
                          + e.toString();
      ServiceManager.errorLog.log(errmsg);
    }
  }

  public static String IMChatUpdateRequest(Account account, String threadID) throws Exception {
    if (account == null) {
      return null;
    }
    String jid = null;
    ArrayList messages = null;
    StringBuffer cmd = new StringBuffer();
    JabberChatMessage msg = null;
    ImProfile profile= account.getProfileByThreadID(threadID);
    if (profile == null || !profile.isLoggedIn()) {
      // if the user isn't logged in, simply return "no updates"
    } else {
      jid = profile.getJabberUser().getJID().toString();

      messages = (ArrayList)chatInfo.remove(jid);
      if (messages == null) {
        messages = new ArrayList();
      }
      cmd = new StringBuffer();
      if (messages != null && messages.size() > 0) {
        // process multiple chat update messages
        for (int j = 0; j < messages.size(); j++) {
          msg = (JabberChatMessage) messages.get(j);
          if (!msg.getThreadID().equals(threadID)) {
            // the message received was intended for another chat thread - add
            // to the returned commands "there are messages for an un-open chat thread
            cmd.append("CMD_CHAT_UPDT").append("@|}");
            cmd.append(msg.getThreadID());
            cmd.append("~%^%`");
          } else {
            // the message received was intended for the open thread - grab the associated
            // username and send this message back to the client to be displayed
            JID from = new JID(msg.getFrom());
            cmd.append("CMD_MSG").append("@|}");
            cmd.append(from.getUsername()).append("@|}");
            cmd.append(DateFormatter.dateFormat(new Date(), "hh:mm:ss")).append("@|}");
            if (from.toString().toLowerCase().equals(jid.toLowerCase())) {
              cmd.append("0").append("@|}");
            } else {
              cmd.append("1").append("@|}");
            }
            cmd.append(msg.getThreadID()).append("@|}");
            cmd.append(msg.getBody());
            cmd.append("~%^%`");
          }
        }
        messages = null;
      }
      Integer acctID = new Integer(account.getAccountID());
      if (tabUpdate.containsKey(acctID)) {
        cmd.append("CMD_RELOAD");
        cmd.append("~%^%`");
        tabUpdate.remove(acctID);
      }
      chatCheck.put(jid, new Date());
    }
    return cmd.toString();
  }
}
