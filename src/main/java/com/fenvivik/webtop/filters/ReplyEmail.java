/*
 * Turns an incoming message into an automatic reply and stores it in the account's folder named
 * Outbox. runAction keeps the original From addresses and gets a reply header from
 * ReplyForwardEmail before it overwrites From with the primary account's address. It then prefixes
 * the subject with "Re: ", addresses the reply to the first original sender, and replaces the body
 * with the first user text followed by that header. After that it follows the same steps as the
 * other mail-writing actions: build the file, insert the Email, delete the file.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.requesthandlers.ReplyForwardEmail;
import com.fenvivik.webtop.services.tasks.CheckPOPMailThread;

import java.io.File;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ReplyEmail extends UserAction
implements FilterAction {
	
	private String name = "REPLY";
	private String description = "reply to the sender";
	private String actionText = "reply to the email with the following message:";
	private int inputType = TEXTAREA_INPUT;
	
	public String getActionName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getActionText() {
		return actionText;
	}
	
	public int getInputType() {
		return inputType;
	}
	
	public void runAction(int accountID, String msgUID, MimeMessage msg) throws Exception {
		MailFilter filter = MailFilter.read(getMailFilterID());
		
		EmailAccount account = EmailAccount.readPrimaryAccount(accountID);
		InternetAddress sender = new InternetAddress(account.getEmailAddress(), account.getFirstname() + " " + account.getLastname());
		// Keep the original sender before the From header is replaced
		Address from[] = msg.getFrom();
		// The reply header is built while the message still has its original headers and body;
		// calling it after setFrom or setText would pass it the rewritten message.
		String replyHeader = ReplyForwardEmail.getReplyHeader(msg, null, null, accountID);
		msg.setFrom(sender);
		
		// Add the RE: 
		if (msg.getSubject() != null) {
			String subj = msg.getSubject().toLowerCase();
			// The check is a case-insensitive substring test, so "RE: hi" and "Fwd: re: hi" are
			// left as they are while "Hello" becomes "Re: Hello".
			if (subj.indexOf("re:") == -1) {
				msg.setSubject("Re: " + msg.getSubject());		}
		}
		else {
			msg.setSubject("Re: (no subject)");
		}
		
		// Reply to the from address
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(from[0].toString(), false));

		// Set the body
		msg.setText(getUserText1() + replyHeader);
		// saveChanges updates the message headers to match the new From, subject and text body;
		// the notification headers are set after it.
		msg.saveChanges();
		
			// As in RedirectEmail, each enabled account flag adds one header naming the account
			// address.
			if (account.getRequestReceipt()) {
				msg.setHeader("Return-Receipt-To", account.getEmailAddress());
			}
			if (account.getRequestRead()) {
				msg.setHeader("X-Confirm-Reading-To", account.getEmailAddress());
			}
			if (account.getRequestDelete()) {
				msg.setHeader("Disposition-Notification-To", account.getEmailAddress());
			}
		
		// Process the message to get the mime data
		File fileObj = CheckPOPMailThread.processMessage(msg);
		
		// Get the Outbox
		Folder f = Folder.readFolderByName(accountID, "Outbox");
		
		// Copy the email object to the new folder
		Email email = new Email();
		email.setFolderID(f.getFolderID());
		email.setAccountID(accountID);
		// setText replaced the body with a single text part, so the record is marked as having no
		// attachments.
		email.setHasAttachments(false);
		if (msg.getSubject() == null || msg.getSubject().length() == 0) {
			email.setName("(no subject)");
		}
		else {
			email.setName(msg.getSubject());
		}
		email.setElementSize(fileObj.length());
		email.setElementDate(msg.getSentDate());
		email.setSender(sender.getAddress());
		// The receiver is the original sender's full address string, the same value used for the
		// reply's To.
		email.setReceiver(from[0].toString());
		
		// Filters marked "S" store the reply as read, and all others store it unread.
		if (filter.getSendOrReceive().equals("S")) {
			email.setHasRead(true);
		}
		else {
			email.setHasRead(false);
		}
		email.setRemoteUID(msgUID);
		
		// Insert the email object
		email.insert(fileObj);
		
		// Delete the file
		fileObj.delete();
		
	}
}
