package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.service.tasks.TaskActionInterface;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.ListAddress;
import com.fenvivik.webtop.elements.ReceivedMessages;
import com.fenvivik.webtop.filters.FilterAction;
import com.fenvivik.webtop.filters.FilterRule;
import com.fenvivik.webtop.filters.MailFilter;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Used for checking for new mail on remote POP email accounts.
 */
public class CheckPOPMailAction implements TaskActionInterface {

  /**
   * This method will take the message objects passed in and save them to the
   * database for each account.
   *
   * @param obj A ReceivedMessages object containing the File objects of the
   *  received messages, their UIDs and the EmailAccount they were received for.
   *
   * @exception java.lang.Exception when an error occurs in saving a message or files for an email.
   */
  public void runAction(Object obj) throws Exception {
    ReceivedMessages rm = (ReceivedMessages) obj;
    Folder inbox = null;
    boolean useSpaminator = true;
    MimeMessage msg = null;

    // handle reading in a blank e-mail to a Session object...
    Properties props = System.getProperties();
    Session emailSession = Session.getDefaultInstance(props);

    inbox = Folder.readFolderByName(rm.account.getAccountID(), "Inbox");

    try {
      for (int index = 0; index < rm.fileObjs.size(); index++) {
        try {
          // create a File object from the file for inspection of the Subject, Message-ID, etc
          File tmpFile = (File) rm.fileObjs.get(index);
          FileInputStream fis = new FileInputStream(tmpFile);
          // construct a message, which will need to be destroyed later
          msg = new MimeMessage(emailSession, fis);
          fis.close();

          // check to see if the inbound message is destined for a mailing list...
          try {
            String msgSubject = msg.getSubject();
            if (msgSubject != null) {
              msgSubject = msgSubject.toLowerCase();
            }

            EmailAccount ea = isListAddress(msg, rm.account);
            if (ea != null && (msgSubject == null || msgSubject.indexOf("read: ") == -1)) {
              /**
               * If we have found the email address to be a list address, then
               * Ensure the message is from the listadmin if it's a moderated list.
               */

              // is the FROM field our list administrator?
              boolean isListAdmin = false;
              Address[] addrs = msg.getFrom();
              if (addrs != null && addrs[0] != null) {
                String fromAddress = addrs[0].toString();
                fromAddress = fromAddress.toLowerCase();
                if (fromAddress.indexOf(ea.getEmailAddress().toLowerCase()) != -1) {
                  isListAdmin = true;
                }
              }

              // is this a reflected "sent" e-mail?  if so just toss it out!
              String[] msgList = msg.getHeader("Mailing-List");
              if ((msgSubject != null && msgSubject.indexOf("subscribe") != -1) // if the e-mail is related to subscriptions or unsubscribe...
                      || (ea.getModeratedList() == true && isListAdmin == false) // if the e-mail is being sent to a moderated list and the poster is not admin
                      || (msgList != null && msgList[0] != null && msgList[0].equals(ea.getEmailAddress()))) {
                // it's special, don't post to the mailing list
                if (msgSubject != null && msgSubject.indexOf("unsubscribe") != -1) {
                  // unsubscribe the visitor from the list
                  ListAddress.unsubscribeAddress(ea, msg);
                }
                else if (msgSubject != null && msgSubject.indexOf("subscribe") != -1) {
                  // subscribe the visitor to the list
                  ListAddress.subscribeAddress(ea, msg);
                }
              }
              else {
                // GO AHEAD AND POST THE MESSAGE
                ListAddress.postMessage(ea, msg, isListAdmin);
              }
            }
          }
          catch (Exception e) {
            String errorMsg = "[" + (new Date()).toString() + "]: Error caught in CheckPOPMailAction processing mailing list email: " + e.toString();
            ServiceManager.errorLog.log(errorMsg);
          }

          // determine the UID the new POP server has assigned to each message
          String pop3UID = null;
          if (rm.UIDs != null) {
            pop3UID = (String) rm.UIDs.get(index);
          }

          // does the message pass the receive filter?
          boolean passed = runFilters(rm.account.getAccountID(), MailFilter.RECEIVE, pop3UID, msg);
          if (pop3UID != null) {
            claimFilteredCopies(rm.account, pop3UID);
          }
          if (passed) {
            // build an e-mail element so we can use the insert functionality for it
            Email newMsg = new Email();
            newMsg.setFolderID(inbox.getFolderID());
            newMsg.setAccountID(rm.account.getAccountID());
            newMsg.setEmailAccountID(rm.account.getEmailAccountID());

            // set the subject
            if (msg.getSubject() != null && msg.getSubject().length() != 0) {
              newMsg.setName(msg.getSubject());
            }
            else {
              newMsg.setName("(no subject)");
            }

            // the elements size is the size of the file
            newMsg.setElementSize(tmpFile.length());

            // the element date is the sent date
            newMsg.setElementDate(msg.getSentDate());

            // get the sender of the email (if possible!)
            try {
              Address[] addr = msg.getFrom();
              if (addr != null && addr[0] != null) {
                newMsg.setSender(addr[0].toString());
              }
            }
            catch (AddressException ae) {
              newMsg.setSender("bad email address!");
            }

            // set that this email has not been read
            newMsg.setHasRead(false);

            // set that this message has attachments if appropriate
            newMsg.setHasAttachments(lookForAttachments(msg));

            // set the unique identifier the server assigned to the message
            newMsg.setRemoteUID(pop3UID);

            // insert the message into the database
            newMsg.insert(tmpFile);

            // find info in the application context for the current update thread
            if (WebtopUpdater.sessionInfo != null) {
              Integer acctID = Integer.valueOf(newMsg.getAccountID());
              Hashtable ht = (Hashtable) WebtopUpdater.sessionInfo.get(acctID);
              if (ht != null) {
                ht.put("EMAIL", "Y");
                WebtopUpdater.sessionInfo.put(acctID, ht);
              }
            }
          }

        }
        catch (Exception e) {
          String errorMsg = "[" + (new Date()).toString() + "]: Error caught in CheckPOPMailAction.runAction: " + e.toString();
          ServiceManager.errorLog.log(errorMsg);
        }
        msg = null;
      }

      // now that we've inserted all of the messages, we need to update the caches
      // this is a freakish way to do so, having to re-read the account, but it's
      // for now...since we're really only checking for the aggregate account
      Account aggregateAccount = Account.read(rm.account.getAccountID());
      UnreadMailCalculator.requestUpdate(aggregateAccount);
    }
    catch (Exception e) {
      throw new Exception("Exception in CheckPOPMailAction.runAction(): " + e.toString());
    }
    finally {
      for (int index = 0; index < rm.fileObjs.size(); index++) {
        // remove the temporary message files
        ((File) rm.fileObjs.get(index)).delete();
      }
    }
  }

  /**
   * This method checks to see if a message was sent to a mailing list address and returns
   * the EmailAccount object if it is...
   * @param msg A MimeMessage to check for an address in the TO or CC feilds
   * @param eAccount EmailAccount of the account the message is from
   * @return EmailAccount
   * @exception java.lang.Exception when a DB exception occurs
   */
  private EmailAccount isListAddress(MimeMessage msg, EmailAccount eAccount) throws Exception {
    EmailAccount ea = null;
    // obtain a hashmap with all of the list addresses configured in the DB for this account
    HashMap listAddresses = (HashMap) CacheManager.get("list_addresses", new Integer(eAccount.getAccountID()));
    if (listAddresses == null) {
      listAddresses = new HashMap();
      ArrayList emails = EmailAccount.readAllListAddresses(eAccount.getAccountID());
      for (int i = 0; i < emails.size(); i++) {
        ea = (EmailAccount) emails.get(i);
        listAddresses.put(ea.getEmailAddress(), emails.get(i));
      }
      // add the list addresses in the database to the cache manager for 2 hours
      CacheManager.add("list_addresses", new Integer(eAccount.getAccountID()), listAddresses, (1000 * 60 * 120), 500, true);
    }
    if (listAddresses.size() == 0) {
      return null;
    }

    // check if one of the addresses from the DB is in the TO fields or CC fields.
    // a message might have many sent to's
    Address[] recpt = msg.getRecipients(Message.RecipientType.TO);
    if (recpt != null) {
      for (int i = 0; i < recpt.length; i++) {
        if (listAddresses.containsKey(((InternetAddress) recpt[i]).getAddress())) {
          return (EmailAccount) listAddresses.get(((InternetAddress) recpt[i]).getAddress());
        }
      }
    }
    recpt = msg.getRecipients(Message.RecipientType.CC);
    if (recpt != null) {
      for (int i = 0; i < recpt.length; i++) {
        if (listAddresses.containsKey(((InternetAddress) recpt[i]).getAddress())) {
          return (EmailAccount) listAddresses.get(((InternetAddress) recpt[i]).getAddress());
        }
      }
    }
    return null;
  }

  /**
   * This method checks to see if an email should be stored or not and runs any filtering
   * attached to the account.
   *
   * @param accountID The account the filter is set up on (i.e. the one we're receiving for)
   * @param msgUID The UID the server assigned to the message
   * @param msg The MimeMessage object to run filters on and save to the appropriate location
   * @return true if message should be saved or false if a filter explicitly tells us not to
   */
  /** the copies that filters filed came from this email account: the next check must know them */
  private static void claimFilteredCopies(EmailAccount acct, String uid) throws SQLException {
    Connection con = ServiceManager.DBConnManager.getConnection();
    try {
      if (con == null) {
        throw new SQLException("Unable to get database connection!");
      }
      PreparedStatement stmt = con.prepareStatement("update EMAIL set EMAIL_ACCOUNT_ID = ? "
          + " where ACCOUNT_ID = ? and REMOTE_UID = ? and EMAIL_ACCOUNT_ID is null");
      stmt.setInt(1, acct.getEmailAccountID());
      stmt.setInt(2, acct.getAccountID());
      stmt.setString(3, uid);
      stmt.executeUpdate();
      stmt.close();
    } finally {
      ServiceManager.DBConnManager.freeConnection(con);
    }
  }

  static boolean runFilters(int accountID, String sendOrRecv, String msgUID, MimeMessage msg) {
    boolean runDefaultAction = true;

    MailFilter filter = null;
    FilterRule rule = null;
    FilterAction action = null;
    ArrayList rules = null;
    ArrayList actions = null;

    try {
      // read in the receive filters for this account
      ArrayList receiveFilters = MailFilter.readAll(accountID, sendOrRecv);

      for (int i = 0; i < receiveFilters.size(); i++) {
        // first determine if the message matches the filter
        boolean runFilter = true;

        filter = (MailFilter) receiveFilters.get(i);
        if (filter.getActive()) {
          // get rules and actions
          rules = filter.getUserRules();
          for (int j = 0; j < rules.size(); j++) {
            rule = (FilterRule) rules.get(j);
            try {
              // if a rule doesn't match the message the filter isn't run
              if (rule != null && rule.matchRule(accountID, msg) == false) {
                runFilter = false;
                break;
              }
            }
            catch (Exception e) {
              String errorMsg = "Exception matching receive rule for " + filter.getFilterName() + ": " + e.toString();
              ServiceManager.errorLog.log(errorMsg);
              System.out.println(errorMsg);
              runFilter = false;
              break;
            }
          }

          // if the filter should be executed on the message then do so...
          if (runFilter) {
            actions = filter.getUserActions();
            for (int j = 0; j < actions.size(); j++) {
              action = (FilterAction) actions.get(j);
              if (action != null) {
                try {
                  // only pass in a copy of the message so the action can't alter the original
                  MimeMessage m = new MimeMessage(msg);
                  action.runAction(accountID, msgUID, m);

                  if (action.doDefaultAction() == false) {
                    // don't really care if more than one action is trying to manipulate this behavior
                    runDefaultAction = false;
                  }

                  // force a removal of any allocated storage the GC can clear
                  m = null;
                }
                catch (Exception e) {
                  String errorMsg = "Exception running receive action for filter " + filter.getFilterName() + ": " + e.toString();
                  ServiceManager.errorLog.log(errorMsg);
                  System.out.println(errorMsg);
                  // if one of the actions failed, then do a default save of the message
                  runDefaultAction = true;
                }
              }
            }

            // if STOP FILTER PROCESSING is set then take care of that now...
            if (filter.getStopFilters()) {
              return runDefaultAction;
            }

          } // if(runFilter)
        } // if(filter.getActive())
      } // for(int i...
    }
    catch (Exception e) {
      String errorMsg = "Exception in CheckPOPMailAction.runReceiveFilters(): " + e.toString();
      ServiceManager.errorLog.log(errorMsg);
      System.out.println(errorMsg);
      // if we're not sure what to do - then do the default action
      runDefaultAction = true;
    }

    return runDefaultAction;
  }

  /**
   * Checks for Attachments in a JavaMail Part object...
   *
   * @param messagePart A JavaMail message part to deteremine if it contains attachments
   *
   * @return true if has attachmnets, false otherwise
   *
   * @throws Exception when an error occurs digging into a message part to determine it's contents.
   */
  public static boolean lookForAttachments(Part messagePart) throws Exception {
    String contentType = null;

    Multipart mp = null;
    try {
      mp = (Multipart) messagePart.getContent();
    }
    catch (ClassCastException e) {
      return false;
    }

    BodyPart bp = null;
    for (int i = 0; i < mp.getCount(); i++) {
      bp = mp.getBodyPart(i);
      contentType = bp.getContentType();

      // If the body part contains a nested Multpart(s),
      // process it check again.
      if (bp.isMimeType("multipart/*") || bp.isMimeType("MULTIPART/*")) {
        if (lookForAttachments(bp)) {
          return true;
        }
      }
      else {
        if (bp.getDisposition() != null
                && (bp.getDisposition().equalsIgnoreCase(Part.ATTACHMENT)
                || (bp.getDisposition().equalsIgnoreCase(Part.INLINE)
                && (contentType != null && contentType.indexOf("text/") == -1)))) {
          return true;
        }
        else if (bp.getContentType().indexOf("message/rfc822") != -1) {
          // if it is an attached email...
          return true;
        }
      }
    }
    return false;
  }
}
