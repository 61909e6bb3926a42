/*
 * Matches when any of the account's email addresses appears, ignoring case, inside any To
 * recipient.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.people.EmailAccount;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class ToUserRule extends UserRule 
implements FilterRule {
	
	private String name = "TO_USER"; 
	private String description = "your name is in the To: field";
	private String actionText = "has your name in the To: field";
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
		
		Address TO[] = msg.getRecipients(Message.RecipientType.TO);
		
		// Only To recipients are checked, so a message that reaches the user only by Cc never
		// matches.
		if (TO == null || TO.length <= 0) {
			return false;
		}
		
		// Read the user email addresses
		ArrayList emailAddrs = EmailAccount.readAllEmail(accountID);
		
		// The nested loops test every To recipient against every address from readAllEmail and
		// return on the first hit, so the work grows with both counts.
		String TOaddr = null;
		String userAddr = null;
		for (int i=0; i < TO.length; i++) {
			TOaddr = TO[i].toString();
			for (int j=0; j < emailAddrs.size(); j++) {
				userAddr = (String)emailAddrs.get(j);
				if (TOaddr.toLowerCase().indexOf(userAddr.toLowerCase()) != -1) {
					// Indeed, the user has been found in the To field
					return true;
				}
			}
		}
		
		return false;
	} 


	
}
