package com.fenvivik.webtop.services.tasks;

import com.sun.mail.pop3.POP3Folder;
import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.ReceivedMessages;
import com.fenvivik.webtop.people.EmailAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

public class CheckPOPMailThread extends Thread {
  public EmailAccount acct;
  public ReceivedMessages received;
  public StringBuffer errors = new StringBuffer();

  /**
   * Default constructor - no actions performed.
   * run() method calls checkMail(), and then saves the retrieved messages
   * through a CheckPOPMailAction if the call to checkMail() returns anything
   * other than "null".
   * checkMail() does the actual work of checking mail.
   */
  public CheckPOPMailThread() {
    super();
  }


  /**
   * Runs the code which handles checking the POP3 mail account specified by the
   * acct field
   *
   */
  public void run() {
    // validate instance variables
    if (acct == null) {
      return;
    }
    // grab the minimum elements necessary for this POP3 account and check it
    received = checkMail(acct, errors);

    if (received != null) {
      // new messages were retrieved - save them and apply filters accordingly
      try {
        CheckPOPMailAction action = new CheckPOPMailAction();
        action.runAction(received);
      } catch (SQLException e) {
        String err = "[" +
            new java.util.Date().toString() +
            "]: ERROR SAVING EMAIL TO DATABASE (warning: this could have resulted in lost email for the user with the email address " +
            acct.getEmailAddress() + ".  The SQL Exception was: " + e.toString();
        ServiceManager.errorLog.log(err);
      } catch (Exception e) {
        String err = "[" + new java.util.Date().toString()
            +"]: Error caught in CheckPOPMailThread.run: " + e.toString();
        ServiceManager.errorLog.log(err);
      }
    }
  }


  /**
   * Checks the POP3 mail account defined by the EmailAccount passed in.
   * 
   * @param acct the EmailAccount object representing the POP3 mail server to check
   * @param errors buffer that receives user-facing connection error messages
   * @return ReceivedMessages object representing the messages that have been
   * retrieved and need to have filters applied to them before they are
   * written to disk and the database; or "null" if no new messages exist
   */
  public static ReceivedMessages checkMail(EmailAccount acct, StringBuffer errors) {
    if (acct == null) {
      return null;
    }
    ReceivedMessages received = null;
    String pop3Server = acct.getPop3Server();
    String pop3Port = acct.getPop3Port();
    if (pop3Server == null || pop3Port == null || pop3Server.length() == 0 || pop3Port.length() == 0) {
      return null;
    }
    Store store = null;
    Folder folder = null;
    // retrieve the Session and connect to the Store
    Properties props = System.getProperties();
    props.setProperty("mail.pop3.connectiontimeout", ServiceManager.props.getProperty("pop3ConnectionTimeout"));
    props.setProperty("mail.pop3.timeout", ServiceManager.props.getProperty("pop3SocketIOTimeout"));
    Session session = Session.getDefaultInstance(props, null);
    Flags deletedFlag = new Flags(Flags.Flag.DELETED);
    Integer eAcctID = new Integer(acct.getEmailAccountID());
    HashMap deleteUIDs = (HashMap) Email.deleteUIDregistry.get(eAcctID);
    if (deleteUIDs == null) {
      deleteUIDs = new HashMap();
    }
    try {
      store = session.getStore("pop3");
      store.connect(acct.getPop3Server(),
                    Integer.parseInt(acct.getPop3Port()),
                    acct.getUsername(),
                    acct.getPassword()
      );
      // If we were able to connect to the store, then make sure isActive is true
      if (!acct.getIsActive()) {
        acct.setIsActive(true);
        acct.update();
      }

      folder = store.getDefaultFolder();
      if (folder == null) {
        throw new Exception("No default folder");
      }
      folder = folder.getFolder("INBOX");
      if (folder == null) {
        throw new Exception("No POP3 INBOX");
      }
      String uid = null;
      ArrayList newUIDs = null;
      folder.open(Folder.READ_WRITE);
      Message[] msgs = folder.getMessages();
      FetchProfile fp = new FetchProfile();
      fp.add(UIDFolder.FetchProfileItem.UID);
      folder.fetch(msgs, fp);
      POP3Folder pf = (POP3Folder) folder;

      // Search through msgs.  Any that have UIDs in deleteUIDs should be
      // purged immediately.  
      // Additionally, create a list of which UIDs have been seen.  
      // Check this list against the database entries.
      // Finally, any newly-seen messages can be processed.
      HashMap msgNumUIDMapping = new HashMap();
      StringBuffer UIDs = new StringBuffer();
      for (int i = 0; i < msgs.length; i++) {
        try {
          uid = pf.getUID(msgs[i]);
          if (uid != null) {
            UIDs.append("'").append(StrLib.replace(uid, "'", "''")).append("'");
            if (i < msgs.length - 1) {
              UIDs.append(",");
            }
            if (deleteUIDs.containsKey(uid)) {
              // mark this message for deletion
              folder.setFlags(i + 1, i + 1, deletedFlag, true);
              deleteFromUIDTable(acct.getEmailAccountID(), uid);
              // delete this UID from deleteUIDs
              deleteUIDs.remove(uid);
            } else {
              msgNumUIDMapping.put(uid, new Integer(i));
            }
          }
        } catch (Exception e) {
          String err = "[" + new java.util.Date().toString()
              +"]: error in UID deletion schedule (" + e.toString() + ")";
          ServiceManager.errorLog.log(err);
        }
      }
      deleteUIDs = null;
      if (msgs.length > 0) {
        try {
          findNewUIDs(msgNumUIDMapping, UIDs.toString(), acct.getEmailAccountID());
          // iterate through all message UIDs that have no record in the db.
          // process their associated messages.
          Iterator it = msgNumUIDMapping.keySet().iterator();
          if (msgNumUIDMapping.size() > 0) {
            received = new ReceivedMessages(acct);
            received.fileObjs = new ArrayList();
            received.UIDs = new ArrayList();
          }
          while (it.hasNext()) {
            try {
              uid = (String) it.next();
              received.fileObjs.add(processMessage(msgs[((Integer)msgNumUIDMapping.get(uid)).intValue()]));
              received.UIDs.add(uid);
            } catch (Exception f) {
              // keep this message on the server and process the others
              msgs[((Integer) msgNumUIDMapping.get(uid)).intValue()] = null;
              ServiceManager.errorLog.log("[" + new java.util.Date().toString()
                  + "]: error saving message " + uid + " of " + acct.getEmailAddress() + " (" + f.toString() + ")");
            }
          }
        } catch (Exception e) {
          String err = "[" + new java.util.Date().toString()
              +"]: error in UID deletion schedule (" + e.toString() + ")";
          ServiceManager.errorLog.log(err);
        } finally {
          // should we delete the messages (all but those that could not be saved)
          if (acct.getRemoveMessages()) {
            for (int i = 0; i < msgs.length; i++) {
              if (msgs[i] != null) {
                folder.setFlags(i + 1, i + 1, deletedFlag, true);
              }
            }
          }
        }
      }
      // close the folder and store: expunge all messages marked for deletion
    } catch (javax.mail.MessagingException e) {
      // connection to server failed - record the error on the account
      String err = "[" + new java.util.Date().toString() + "]: " +
          e.toString();
      errors.append("Unable to connect to the ").append(acct.getName()).append(" account.\\n");
      acct.setErrorMessage(StrLib.truncate(err, 250));
      // If we're unable to connect to the email store -- isActive = false
      acct.setIsActive(false);
      try {
        acct.update();
      } catch (SQLException f) {
        // do nothing
      }
    } catch (Exception e) {
      // for other exceptions, record the error on the account and proceed
      String err = "[" + new java.util.Date().toString() + "]: " +
          e.toString();
      acct.setErrorMessage(StrLib.truncate(err, 250));
      // If we're unable to connect to the email store -- isActive = false
      acct.setIsActive(false);
      try {
        acct.update();
      } catch (SQLException f) {
        // do nothing
      }
    } finally {
      try {
        if (folder != null) {
          folder.close(true);
        }
        if (store != null) {
          store.close();
        }
      } catch (Exception e) {
        System.out.println("Unable to close folder or store for account " + acct.getName() + ": " + e.toString());
      }
    }
    Email.deleteUIDregistry.put(eAcctID, deleteUIDs);
    return received;
  }

  private static void findNewUIDs(HashMap msgNumUIDMapping, String UIDs, int emailAccountID) throws Exception {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
        throw new SQLException("Unable to get database connection!");
      }
      StringBuffer sql = new StringBuffer().
          append("select REMOTE_UID from EMAIL ").
          append(" where EMAIL_ACCOUNT_ID = ? and REMOTE_UID in (").append(UIDs).append(")");
      stmt = con.prepareStatement(sql.toString());
      stmt.setInt(1, emailAccountID);
      rset = stmt.executeQuery();
      String uid = null;
      while (rset.next()) {
        uid = rset.getString(1);
        msgNumUIDMapping.remove(uid);
      }
      rset.close();
      stmt.close();
      // search through the DELETED_UID table for the presence of the UIDs;
      // any UIDs that exist within the DELETED_UID table can be removed
      // from further processing
      sql = new StringBuffer().
              append("select UID from DELETED_UID ").
              append(" where EMAIL_ACCOUNT_ID = ? and ").
              append("       UID in (").append(UIDs).append(")");
      stmt = con.prepareStatement(sql.toString());
      stmt.setInt(1, emailAccountID);
      rset = stmt.executeQuery();
      uid = null;
      while (rset.next()) {
        uid = rset.getString(1);
        msgNumUIDMapping.remove(uid);
      }
    } catch (Exception e) {
      String err = "[" + new java.util.Date().toString() +
                   "]: Error in CheckPOPMailThread.findNewUIDs: " + e.toString() +
                   ".  UIDs in query were: " + UIDs;
      ServiceManager.errorLog.log(err);
      System.out.println(err);
    } finally {
      if (rset != null) {
        rset.close();
      }
      if (stmt != null) {
        stmt.close();
      }
      ServiceManager.DBConnManager.freeConnection(con);
    }
  }


  private static void deleteFromUIDTable(int emailAcctID, String uid) throws Exception {
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
        throw new SQLException("Unable to get database connection!");
      }

      StringBuffer sql = new StringBuffer().
              append("delete from DELETED_UID ").
              append(" where EMAIL_ACCOUNT_ID = ? ").
              append("   and UID = ?");
      stmt = con.prepareStatement(sql.toString());
      stmt.setInt(1, emailAcctID);
      stmt.setString(2, uid);
      stmt.executeUpdate();
    } catch (Exception e) {
      String err = "[" + new java.util.Date().toString() +
                   "]: Error in CheckPOPMailThread.deleteFromUIDTable: " + e.toString() +
                   ".  UID in query was: " + uid;
      ServiceManager.errorLog.log(err);
      System.out.println(err);
    } finally {
      if (stmt != null) {
        stmt.close();
      }
      ServiceManager.DBConnManager.freeConnection(con);
    }
  }

  /**
   * Processes a received message into a File representing the content of that
   * email message stored on disk
   *
   * @param msg the javax.mail.Message object to process
   * @return the File object containing the message content on disk
   */
  public static File processMessage(Message msg) throws Exception {
    Random random = new Random();
    File emailFile = File.createTempFile(System.currentTimeMillis() + "",
        "-wtTemp123" + random.nextInt(999999));
    FileOutputStream outStream = new FileOutputStream(emailFile);
    msg.writeTo(outStream);
    outStream.close();
    return emailFile;
  }
}
