/*
 * Stores an incoming message as a new Email record in a folder the user picked. runAction loads
 * the owning MailFilter, turns the message into a File through CheckPOPMailThread.processMessage,
 * and parses the first user text as the target folder ID. It checks that Folder.read finds that
 * folder, fills an Email from the message headers, passes the file to insert and then deletes the
 * file. The getters give the fixed name, description, prompt text and folder-list input type used
 * to present the action.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;
import com.fenvivik.webtop.services.tasks.CheckPOPMailThread;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

public class MoveEmail extends UserAction
implements FilterAction {
	
	private String name = "MOVE"; 
	private String description = "move it to a folder";
	private String actionText = "move the email to this folder:";
	private int inputType = FOLDER_LIST_INPUT;
	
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
		// The filter's send-or-receive flag decides further down whether the stored copy starts
		// out read.
		MailFilter filter = MailFilter.read(getMailFilterID());
		
		
		// Process the message to get the mime data
		File fileObj = CheckPOPMailThread.processMessage(msg);
		
		// Get the folder id from user text
		int folderID = Integer.parseInt(getUserText1());
		
		Folder f = Folder.read(folderID);
		if (f == null) {
			throw new Exception("Exception in "+ MoveEmail.class.getSimpleName() + " filter: unable to find folder ID "+ folderID + " to move this email to.  " +
			"Recommend that you delete this filter and try setting it up again.");
		}
		
		// Copy the email object to the new folder
		Email email = new Email();
		email.setFolderID(folderID);
		email.setAccountID(accountID);
		// A null or empty subject is stored as the placeholder "(no subject)".
		if (msg.getSubject() == null || msg.getSubject().length() == 0) {
			email.setName("(no subject)");
		}
		else {
			email.setName(msg.getSubject());
		}
		email.setElementSize(fileObj.length());
		email.setElementDate(msg.getSentDate());
		
		Address from[] = msg.getFrom();
		// Only the first From address is kept as the sender.
		email.setSender(from[0].toString());
		// Filters marked "S" store the copy as already read; any other value stores it unread.
		if (filter.getSendOrReceive().equals("S")) {
			email.setHasRead(true);
		}
		else {
			email.setHasRead(false);
		}
		email.setHasAttachments(CheckPOPMailAction.lookForAttachments(msg));
		// The file is handed to insert next and deleted only after insert returns, so the delete
		// has to stay after the insert.
		email.setRemoteUID(msgUID);
		
		// Insert the email object
		email.insert(fileObj);
		
		// Delete the file
		fileObj.delete();
	}
	
}
