/*
 * Matches a message whose first sender address is in the account's contacts, as decided by
 * Contact.emailIsInContacts.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Contact;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sender is in my contact list.
 */

public class InContactsRule extends UserRule implements FilterRule
{
    private String name = "IN_CONTACTS";
    private String description = "sender is in your contacts list";
    private String actionText = "sender is in your contacts list";
    private int inputType = NO_INPUT;


	public String getRuleName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public boolean matchRule(int accountID, MimeMessage msg)
		throws Exception
	{
    	Address[] from = msg.getFrom();

    	if (from != null && from.length > 0) {
        	InternetAddress addr = new InternetAddress(from[0].toString());
        	boolean match = Contact.emailIsInContacts(addr.getAddress(), accountID);
        	if (match)
            	return true;
    	}

		return false;
	}
}
