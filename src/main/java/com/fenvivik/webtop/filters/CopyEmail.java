package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;
import com.fenvivik.webtop.services.tasks.CheckPOPMailThread;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

/**
 * COPY action. User text 1 holds the target folder ID as a decimal string.
 */
public class CopyEmail extends UserAction implements FilterAction {
    
    private String name = "COPY";
    private String description = "create a copy of it in a folder";
    private String actionText = "copy the email to this folder:";
    private int inputType = FOLDER_LIST_INPUT;
    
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
    
    // performs action on rule match.
    // accountID is the user's account ID
    // msgUID is the POP message UID
    // msg is the MimeMessage object for this email
    public void runAction(int accountID, String msgUID, MimeMessage msg) throws Exception {
        
        // read filter to see if this was a received or sent email
        MailFilter filter = MailFilter.read( this.getMailFilterID() );
        
        // save email file to temp directory
        File fileObj = CheckPOPMailThread.processMessage(msg);
        
        // get the folder to copy this msg to
        int folderID = Integer.parseInt( this.getUserText1() );
        // User text 1 must parse as an int, or NumberFormatException is thrown before the folder
        // lookup.
        Folder f = Folder.read(folderID);
        if ( f == null ) {
            throw new Exception( "Exception in CopyEmail filter: unable to find folder ID " + folderID + " to copy this email to.  " +
                "Recommend that you delete this filter and try setting it up again." );
        }

        // create an Email object and insert it into the db
        Email email = new Email();
        email.setFolderID(folderID);
        email.setAccountID(accountID);
        // A missing or empty subject is stored as "(no subject)".
        if ( (msg.getSubject() == null) || (msg.getSubject().length() == 0) ) {
            email.setName("(no subject)");
        } else {
            email.setName( msg.getSubject() );
        }
        email.setElementSize( fileObj.length() );
        email.setElementDate( msg.getSentDate() );
        Address[] from = msg.getFrom();
        // Only the first From address is kept, so the message must have a From header.
        email.setSender( from[0].toString() );
        // Mail from a sending-side filter ("S", exact match) is marked read. The filter read above
        // must exist.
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
