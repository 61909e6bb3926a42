/*
 * Matches when the first user text occurs, ignoring case, within any To recipient's address
 * string.
 */
package com.fenvivik.webtop.filters;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class SentToSpecificRule extends UserRule 
implements FilterRule {
	
	private String name = "SENT_TO_SPECIFIC";
	private String description = "sent to a specific email address";
	private String actionText = "sent specifically to the following email address:";
	private int inputType = TEXT_INPUT;
	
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
		// Messages without To recipients never match.
		if (TO == null || TO.length <= 0) {
			return false;
		}
		
		// Check the To address
		String TOaddr = null;
		for (int i=0; i < TO.length; i++) {
			TOaddr = TO[i].toString();
			if (TOaddr.toLowerCase().indexOf(getUserText1().toLowerCase()) != -1) {
				return true;
			}
		}
		
		return false;
	} 
	
}
