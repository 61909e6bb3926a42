package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;
import com.fenvivik.webtop.services.tasks.CheckPOPMailThread;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

/**
 * DELETE action. It stores the message in the account's Trash folder and takes no user input.
 */
public class DeleteEmail extends UserAction implements FilterAction {
    
    private String name = "DELETE";
    private String description = "delete it";
    private String actionText = "delete this email";
    private int inputType = NO_INPUT;

    // returns the unique identifying name for this action
    public String getActionName() {
        return name;
    }
    
    // returns a generic description for this action
    public String getDescription() {
        return description;
    }
    
    // returns the action text
    public String getActionText() {
        return actionText;
    }
    
    // returns the input type
    public int getInputType() {
        return inputType;
    }
    
    // returns true if a default action should be run automatically after running this action.
    // returns false if no default action should be run automatically after running this action.
    public boolean doDefaultAction() {
        // No default action follows this one, so the message ends up only in Trash.
        return false;
    }
    
    // stores the email in the user's Trash folder
    // accountID is the user's account ID
    // msgUID is the POP message UID
    // msg is the MimeMessage object for this email
    public void runAction(int accountID, String msgUID, MimeMessage msg) throws Exception {
        
        // read filter to see if this was a received or sent email
        MailFilter filter = MailFilter.read( this.getMailFilterID() );
        
        // save email file to temp directory
        File fileObj = CheckPOPMailThread.processMessage(msg);
        
        // get the trash folder
        Folder f = Folder.readFolderByName(accountID, "Trash");

        // create an Email object and insert it into the db
        Email email = new Email();
        // Relies on the account having a folder named exactly "Trash".
        email.setFolderID( f.getFolderID() );
        email.setAccountID(accountID);
        if ( (msg.getSubject() == null) || (msg.getSubject().length() == 0) ) {
            // A missing or empty subject is stored as "(no subject)".
            email.setName("(no subject)");
        } else {
            email.setName( msg.getSubject() );
        }
        email.setElementSize( fileObj.length() );
        email.setElementDate( msg.getSentDate() );
        Address[] from = msg.getFrom();
        // Only the first From address is kept, so the message must have a From header.
        email.setSender( from[0].toString() );
        // Mail from a sending-side filter ("S", exact match) is marked read.
        if ( filter.getSendOrReceive().equals("S") ) {
            email.setHasRead(true);
        } else {
            email.setHasRead(false);
        }
        email.setHasAttachments( CheckPOPMailAction.lookForAttachments(msg) );
        email.setRemoteUID( msgUID );
        // The temp file is deleted only after the insert succeeds.
        email.insert( fileObj );

        // delete temp file
        fileObj.delete();

    }    // end runAction()
    
}
