package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.people.EmailAccount;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * CC_USER rule. It needs no user text and compares the CC list with the account's own addresses.
 */
public class CCUserRule extends UserRule implements FilterRule {
    
    private String name = "CC_USER";
    private String description = "your email address in the CC: field";
    private String actionText = "has your email address in the CC: field";
    private int inputType = NO_INPUT;

    // returns the unique identifying name for this rule
    public String getRuleName() {
        return name;
    }

    // returns a generic description for this rule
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

    // runs through mail filter rule. returns true if rule is matched, or false
    // if not matched. rule is matched when one of the account user's email
    // addresses is in the CC list.
    // accountID is the user's account ID
    // msg is the MimeMessage object to run filter rule against
    public boolean matchRule(int accountID, MimeMessage msg) throws Exception {
        
        Address[] CC = msg.getRecipients(Message.RecipientType.CC);
        // The account's addresses are read on every call, even when the message has no CC.
        ArrayList emailAddrs = EmailAccount.readAllEmail(accountID);
        String CCaddr = null;
        String userAddr = null;

        // loop through addresses in CC list
        if ( (CC != null) && (CC.length > 0) ) {
            // loop through addresses
            for (int i=0; i < CC.length; i++) {
                CCaddr = CC[i].toString();
                // loop through account user's email addresses
                for (int j=0; j < emailAddrs.size(); j++) {
                    // Each entry of the list is expected to be a String.
                    userAddr = (String)emailAddrs.get(j);
                    // match found, so return true
                    if ( CCaddr.toLowerCase().indexOf( userAddr.toLowerCase() ) != -1 ) {
                        // Containment, not equality: the user address may appear anywhere in the
                        // CC string, and case is ignored.
                        return true;
                    }
                }
            }
        }
        
        // no match
        return false;

    }    // end matchRule()
   
}
