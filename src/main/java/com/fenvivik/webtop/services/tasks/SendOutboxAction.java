/*
 * Sends the queued mail in every Outbox folder, one email at a time in EMAIL_ID order. Each
 * email's stored message is parsed and sent over SMTP with the settings of its email account, or
 * the owner's primary one. The owner's send filters then decide its fate: when they return true it
 * moves to Sent and is marked read, otherwise it is deleted. Any failure during these steps leaves
 * it in Outbox with a truncated error message, so the next run tries it again.
 */
package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskActionInterface;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.filters.MailFilter;
import com.fenvivik.webtop.people.EmailAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends every email in the Outbox folders through the SMTP server of its email account (the
 * owner's primary account when it has none), runs the owner's send filters on it and files it in
 * Sent. A failed email stays in the Outbox with its ERROR_MSG set.
 */
public class SendOutboxAction implements TaskActionInterface {

  public void runAction(Object obj) throws Exception {
    // Runs are serialized on the class object, so overlapping scheduler calls in this class loader
    // cannot send the same email twice.
    synchronized (SendOutboxAction.class) {
      ArrayList ids = readOutboxIDs();
      for (int i = 0; i < ids.size(); i++) {
        Email email = new Email();
        email.setElementID(((Integer) ids.get(i)).intValue());
        // read runs outside the try, so a failure there ends the whole run instead of marking one
        // email.
        email.read();
        try {
          MimeMessage msg = Email.createMimeMessage(email.getElementID());
          send(email, msg);
          // Filters run only after a successful send; a false result deletes the sent email
          // instead of filing it.
          if (CheckPOPMailAction.runFilters(email.getAccountID(), MailFilter.SEND, null, msg)) {
            email.setFolderID(Folder.readFolderByName(email.getAccountID(), "Sent").getFolderID());
            email.setErrorMsg(null);
            email.setHasRead(true);
            // Only the summary columns are written, and the message bytes stay as stored.
            update(email);
          } else {
            email.delete();
          }
        } catch (Exception e) {
          ServiceManager.errorLog.log("[" + new Date() + "]: Error in SendOutboxAction sending email "
              + email.getElementID() + ": " + e.toString());
          // The error text is cut to 250 characters before it is stored.
          email.setErrorMsg(StrLib.truncate(e.toString(), 250));
          update(email);
        }
      }
    }
  }

  private void send(Email email, MimeMessage msg) throws Exception {
    EmailAccount acct = null;
    if (email.getEmailAccountID() > 0) {
      acct = EmailAccount.read(email.getEmailAccountID());
    }
    if (acct == null) {
      acct = EmailAccount.readPrimaryAccount(email.getAccountID());
    }
    if (acct == null) {
      throw new Exception("account " + email.getAccountID() + " has no email account to send from");
    }
    Properties props = new Properties();
    // Only host and, when given, port are set; connect() without arguments uses these properties.
    props.put("mail.smtp.host", acct.getSmtpServer());
    if (acct.getSmtpPort() != null && acct.getSmtpPort().length() > 0) {
      props.put("mail.smtp.port", acct.getSmtpPort());
    }
    Transport transport = Session.getInstance(props).getTransport("smtp");
    try {
      transport.connect();
      // getAllRecipients covers the To, Cc and Bcc of the stored message. close runs in finally
      // even when sending fails.
      transport.sendMessage(msg, msg.getAllRecipients());
    } finally {
      transport.close();
    }
  }

  private void update(Email email) throws Exception {
    Connection con = ServiceManager.DBConnManager.getConnection();
    try {
      if (con == null) {
        throw new SQLException("Unable to get database connection!");
      }
      email.summaryUpdate(con);
    } finally {
      ServiceManager.DBConnManager.freeConnection(con);
    }
  }

  private ArrayList readOutboxIDs() throws SQLException {
    Connection con = null;
    ArrayList ids = new ArrayList();
    try {
      if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
        throw new SQLException("Unable to get database connection!");
      }
      // Folders are matched by the name Outbox and FOLDER_TYPE E, across all accounts.
      PreparedStatement stmt = con.prepareStatement("select E.EMAIL_ID from EMAIL E, FOLDER F "
          + " where E.FOLDER_ID = F.FOLDER_ID and F.NAME = ? and F.FOLDER_TYPE = ? order by E.EMAIL_ID");
      stmt.setString(1, "Outbox");
      stmt.setString(2, "E");
      ResultSet rset = stmt.executeQuery();
      while (rset.next()) {
        ids.add(Integer.valueOf(rset.getInt(1)));
      }
      rset.close();
      stmt.close();
    } finally {
      ServiceManager.DBConnManager.freeConnection(con);
    }
    return ids;
  }
}
