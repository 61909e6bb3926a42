/*
 * Readdresses an incoming message to addresses the user typed and stores it in the account's
 * folder named Outbox. runAction loads the filter and the account's primary EmailAccount. It
 * replaces the To recipients with the parsed first user text and adds the notification headers the
 * account asks for. It then turns the message into a File, builds an Email in the Outbox with the
 * account address as sender, inserts it and deletes the file. The header changes come before
 * processMessage, which receives the modified message.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;
import com.fenvivik.webtop.services.tasks.CheckPOPMailThread;

import java.io.File;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class RedirectEmail extends UserAction
implements FilterAction {
	
	private String name = "REDIRECT";
	private String description = "redirect it to people";
	private String actionText = "redirect the email to the following address(s):";
	private int inputType = TEXT_INPUT;
	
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
	
	public boolean doDefaultAction() {
		return false;
	}
	
	public void runAction(int accountID, String msgUID, MimeMessage msg) throws Exception {
		MailFilter filter = MailFilter.read(getMailFilterID());
		
		EmailAccount account = EmailAccount.readPrimaryAccount(accountID);
		// Only the address part of this InternetAddress is used later, as the stored sender; the
		// first and last name form its personal part.
		InternetAddress from = new InternetAddress(account.getEmailAddress(), account.getFirstname() + " " + account.getLastname());
		
		// Set headers
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(getUserText1(), false));
		
			// Each of the three account flags on its own adds one header naming the account
			// address, and no header is added for a flag that is off.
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
		// The folder is found by the literal name "Outbox" for this account.
		email.setFolderID(f.getFolderID());
		email.setAccountID(accountID);
		if (msg.getSubject() == null || msg.getSubject().length() == 0) {
			email.setName("(no subject)");
		}
		else {
			email.setName(msg.getSubject());
		}
		email.setElementSize(fileObj.length());
		email.setElementDate(msg.getSentDate());
		email.setSender(from.getAddress());
		email.setReceiver(getUserText1());

		// Filters marked "S" store the copy as read, and all others store it unread.
		if (filter.getSendOrReceive().equals("S")) {
			email.setHasRead(true);
		}
		else {
			email.setHasRead(false);
		}
		email.setHasAttachments(CheckPOPMailAction.lookForAttachments(msg));
		// Unlike MoveEmail, this record also carries the primary account's ID.
		email.setEmailAccountID(account.getEmailAccountID());
		email.setRemoteUID(msgUID);

		
		// Insert the email object
		email.insert(fileObj);
		
		// Delete the file
		fileObj.delete();
	}
}
