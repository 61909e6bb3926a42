/*
 * Matches when any whitespace-separated keyword from the first user text occurs, ignoring case,
 * inside any To recipient.
 */
package com.fenvivik.webtop.filters;

import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class RecipientKeywordsRule extends UserRule 
implements FilterRule {
	
	private String name = "RECIPIENT_KEYWORDS";
	private String description = "has keywords in the recipient's address";
	private String actionText = "has any of the following keywords in the recipient's address:";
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
		// Without To recipients, for example a message sent only by Cc or Bcc, the rule never
		// matches; Cc addresses are not searched.
		if (TO == null || TO.length <= 0) {
			return false;
		}
		
		// Iterate through keywords
		StringTokenizer tok = new StringTokenizer(getUserText1());
		// StringTokenizer splits on whitespace, so "sales billing" gives two keywords; blank text
		// gives none and the rule returns false.
		String keyword = null;
		while (tok.hasMoreTokens()) {
			keyword = tok.nextToken();
			
			// Check the To address for the keyword
			for (int i=0; i < TO.length; i++) {
				if (TO[i].toString().toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
					return true;
				}
			}
		}
		
		
		
		return false;
	} 
	
}
