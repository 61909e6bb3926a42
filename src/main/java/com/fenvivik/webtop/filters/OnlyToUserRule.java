package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.people.EmailAccount;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Matches mail with exactly one To recipient and no Cc, where that recipient contains one of the
 * account's addresses.
 */
public class OnlyToUserRule extends UserRule 
implements FilterRule {
	
	private String name = "ONLY_TO_USER"; 
	private String description = "sent only to you";
	private String actionText = "is sent only to you";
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

	/** Check to verify the recipient is the same person who owns the mail account */
	public boolean matchRule(int accountID, MimeMessage msg) throws Exception {
		
		Address TO[] = msg.getRecipients(Message.RecipientType.TO);
		Address CC[] = msg.getRecipients(Message.RecipientType.CC);
		
		// The email has more than one direct recipient, or is copied to others, so it's not exclusively to the user
		if (TO == null || TO.length > 1 || (CC != null && CC.length > 0)) {
			return false;
		}
		
		// Read the user email addresses
		ArrayList emailAddrs = EmailAccount.readAllEmail(accountID);
		// Only one To entry can reach here. Bcc is never checked, so blind copies to others do not
		// stop a match.
		String TOaddr = TO[0].toString();
		String userAddr = null;
		
		for (int j=0; j < emailAddrs.size(); j++) {
			userAddr = (String)emailAddrs.get(j);
			if (TOaddr.toLowerCase().indexOf(userAddr.toLowerCase()) != -1) {
				// Indeed, the user has been found in the To field
				return true;
			}
		}
		
		return false;
	} 
	
}
