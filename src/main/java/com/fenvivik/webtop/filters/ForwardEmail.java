/*
 * Turns a matched message into a forwarded copy queued in the account's Outbox folder. runAction
 * rewrites the given MimeMessage in place, making the primary account the sender and the addresses
 * from getUserText1 the recipients. It then hands the message to CheckPOPMailThread.processMessage
 * to get a file and records an Email row in Outbox whose size and content come from that file. The
 * filter found through getMailFilterID decides whether the stored copy starts read or unread.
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

/**
 * Forward the email to other email addresses.
 */

public class ForwardEmail extends UserAction implements FilterAction
{
    private String name = "FORWARD";
    private String description = "forward it to people";
    private String actionText = "forward the email to the following address(s):";
    private int inputType = TEXT_INPUT;


	public String getActionName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public void runAction(int accountID, String msgUID, MimeMessage msg)
		throws Exception
	{
        // The filter is loaded only for its send-or-receive code, which is used near the end;
        // MailFilter.read returns null when the ID has no row.
        MailFilter filter = MailFilter.read(getMailFilterID());

        // get primary account
        EmailAccount account = EmailAccount.readPrimaryAccount(accountID);

        // readdress the message from the primary account to the forward addresses
        InternetAddress from = new InternetAddress(account.getEmailAddress(), 
            account.getFirstname()+" "+account.getLastname());
        msg.setFrom(from);
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(getUserText1(), false));
        // A null subject becomes "FW: ", so the subject is never empty after this line.
        msg.setSubject("FW: " + (msg.getSubject() == null ? "" : msg.getSubject()));
        // Each receipt header is added only when the account asks for it, and each points back to
        // the account's own address.
        if (account.getRequestReceipt())
            msg.setHeader("Return-Receipt-To", account.getEmailAddress());
        if (account.getRequestRead())
            msg.setHeader("X-Confirm-Reading-To", account.getEmailAddress());
        if (account.getRequestDelete())
           msg.setHeader("Disposition-Notification-To", account.getEmailAddress());

        // The returned file supplies both the stored size and the content passed to email.insert,
        // and it is deleted once insert returns.
        File fileObj = CheckPOPMailThread.processMessage(msg);

        // put email into the Outbox folder so it can be sent
        Folder f = Folder.readFolderByName(accountID, "Outbox");

        Email email = new Email();
        email.setFolderID(f.getFolderID());
        email.setAccountID(accountID);
        if (msg.getSubject() == null || msg.getSubject().length() == 0)
            email.setName("(no subject)");
        else
            email.setName(msg.getSubject());
        email.setElementSize(fileObj.length());
        email.setElementDate(msg.getSentDate());
        email.setSender(from.getAddress());
        email.setReceiver(getUserText1());
        // A filter code of SEND gives a copy marked read; RECEIVE or SPAM give an unread one.
        if (filter.getSendOrReceive().equals(MailFilter.SEND))
            email.setHasRead(true); // sent mail is marked as read
        else
            email.setHasRead(false); // received mail is unread
        email.setHasAttachments(CheckPOPMailAction.lookForAttachments(msg));
        email.setEmailAccountID(account.getEmailAccountID());
        email.setRemoteUID(msgUID);
        email.insert(fileObj);
        fileObj.delete();
	}
}
