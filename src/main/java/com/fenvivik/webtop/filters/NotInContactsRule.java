/*
 * Matches a message whose first From address is not among the account's contacts.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.elements.Contact;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class NotInContactsRule extends UserRule 
implements FilterRule {
	
	private String name = "NOT_IN_CONTACTS";
	private String description = "sender is not in your contacts list";
	private String actionText = "sender is not in your contacts list";
	private int inputType = NO_INPUT;

	public String getRuleName() {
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

	public boolean matchRule(int accountID, MimeMessage msg) throws Exception {
		boolean match = false;
		
		// Get from address
		Address[] from = msg.getFrom();
		// A message with no From header never matches.
		if (from == null) {
			return false;
		}
		InternetAddress addr = new InternetAddress(from[0].toString());
		if (addr == null) {
			return false;
		}
		
		match = Contact.emailIsInContacts(addr.getAddress(), accountID);
		
		// The lookup is inverted: a contact hit returns false and a miss returns true.
		if (match) {
			return false;
		}
		
		return true;
	} 
	
}
