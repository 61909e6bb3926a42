/*
 * Turns due reminders into Outbox emails and leaves the actual sending to the outbox task. One
 * query picks candidate REMINDER_FREQUENCY rows by start, end and last-run dates. Each candidate
 * is then checked against its frequency, made into a message from the owner's primary email
 * account, stored in Outbox, and stamped with the run time. Failures are logged per reminder and
 * do not stop the rest. writeEmailToFile is also used by Email for bounce notices.
 */
package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskActionInterface;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Reminder;
import com.fenvivik.webtop.elements.ReminderFrequency;
import com.fenvivik.webtop.people.EmailAccount;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails every due reminder (REMINDER_FREQUENCY) into its owner's Outbox.
 */
public class SendRemindersAction implements TaskActionInterface {

  public void runAction(Object obj) throws Exception {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    ArrayList ids = readCandidateIDs(now);

    for (int i = 0; i < ids.size(); i++) {
      try {
        ReminderFrequency rf = ReminderFrequency.read(((Integer) ids.get(i)).intValue());
        if (rf == null) {
          continue;
        }
        // a recurring reminder is due again FREQUENCY millis after its last run
        if (rf.getLastRunDate() != null
            && (rf.getFrequency() <= 0 || rf.getLastRunDate().getTime() + rf.getFrequency() > now.getTime())) {
          // Example: with frequency 3,600,000 and a last run at time T, the reminder is due again
          // from T plus one hour. A frequency of 0 or less with any last run is skipped every
          // time.
          continue;
        }
        Reminder reminder = new Reminder();
        reminder.setElementID(rf.getElementID());
        reminder.read();
        // A reminder whose account id is -1 is skipped with its last run date unchanged, so it
        // comes up again next run.
        if (reminder.getAccountID() == -1) {
          continue;
        }
        sendReminder(reminder, rf.getEmailTo());
        // The last run is stamped with the same now used for selection, and only after the email
        // is stored. If anything before this fails, the reminder is tried again next run.
        rf.setLastRunDate(now);
        rf.update();
      } catch (Exception e) {
        ServiceManager.errorLog.log("[" + new Date() + "]: Error in SendRemindersAction for reminder frequency "
            + ids.get(i) + ": " + e.toString());
      }
    }
  }

  /**
   * One-time reminders not yet run and recurring ones within their dates, started by now.
   */
  private ArrayList readCandidateIDs(Timestamp now) throws SQLException {
    Connection con = null;
    ArrayList ids = new ArrayList();
    try {
      if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
        throw new SQLException("Unable to get database connection!");
      }
      // One-time reminders qualify until they get a last run date. Recurring ones qualify while
      // END_DATE has not passed, and their frequency is checked afterwards in runAction.
      PreparedStatement stmt = con.prepareStatement("select REMINDER_FREQUENCY_ID from REMINDER_FREQUENCY "
          + " where START_DATE <= ? and ((REMINDER_TYPE = ? and LAST_RUN_DATE is null) "
          + "  or (REMINDER_TYPE = ? and END_DATE >= ?))");
      stmt.setTimestamp(1, now);
      stmt.setString(2, ReminderFrequency.ONE_TIME_OCCURANCE);
      stmt.setString(3, ReminderFrequency.RECURRING_REMINDER);
      stmt.setTimestamp(4, now);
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

  private void sendReminder(Reminder reminder, String emailTo) throws Exception {
    int accountID = reminder.getAccountID();
    EmailAccount acct = EmailAccount.readPrimaryAccount(accountID);
    if (acct == null) {
      throw new Exception("account " + accountID + " has no primary email account");
    }
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    msg.setFrom(new InternetAddress(acct.getEmailAddress(), acct.getFirstname() + " " + acct.getLastname()));
    // Non-strict parsing accepts several addresses in emailTo, separated by commas or spaces.
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailTo, false));
    msg.setSubject(reminder.getName());
    String text = reminder.getElementData();
    // An empty body falls back to the reminder name, which is also the subject.
    msg.setText((text == null || text.length() == 0) ? reminder.getName() : text);
    msg.setSentDate(new Date());

    Email email = new Email();
    // The sender stored on the email is the bare address, while the message's From also carries
    // the owner's name.
    File emailFile = writeEmailToFile(msg, email, acct.getEmailAddress());
    email.setFolderID(Folder.readFolderByName(accountID, "Outbox").getFolderID());
    email.setAccountID(accountID);
    email.setReceiver(emailTo);
    email.setEmailAccountID(acct.getEmailAccountID());
    email.insert(emailFile);
    emailFile.delete();
  }

  /**
   * Writes msg to a temporary file and fills the summary fields of email from it, as for an
   * outgoing (read) message from senderAddress. The caller sets folder, account and receiver,
   * inserts the email and deletes the file.
   */
  public static File writeEmailToFile(Message msg, Email email, String senderAddress) throws Exception {
    // The file from processMessage becomes ELEMENT_DATA on insert, and its length becomes
    // ELEMENT_SIZE.
    File emailFile = CheckPOPMailThread.processMessage(msg);
    if (msg.getSubject() == null || msg.getSubject().length() == 0) {
      email.setName("(no subject)");
    } else {
      email.setName(msg.getSubject());
    }
    email.setElementSize(emailFile.length());
    // A missing sent date falls back to now, so the email sorts with new mail.
    email.setElementDate(msg.getSentDate() == null ? new Date() : msg.getSentDate());
    email.setSender(senderAddress);
    email.setHasRead(true);
    email.setHasAttachments(CheckPOPMailAction.lookForAttachments(msg));
    return emailFile;
  }
}
