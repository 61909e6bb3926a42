/*
 * Matches when any whitespace-separated keyword from the first user text appears, ignoring case,
 * in the message's first From address.
 */
package com.fenvivik.webtop.filters;

import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

public class SenderKeywordsRule extends UserRule 
implements FilterRule {

	private String name = "SENDER_KEYWORDS";
	private String description = "has keywords in the sender's address";
	private String actionText = "has any of the following keywords in the sender's address:";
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
		
		// Get the From address
		Address[] from = msg.getFrom();
		// A missing or empty From header never matches.
		if (from == null || from.length <= 0) {
			return false;
		}
		
		String fromStr = from[0].toString().toLowerCase();
		
		// Iterate through keywords
		StringTokenizer tok = new StringTokenizer(getUserText1());
		String keyword = null;
		while (tok.hasMoreTokens()) {
			// Blank keyword text gives no tokens, so the loop ends at once and the rule returns
			// false.
			keyword = tok.nextToken();
			if (fromStr.indexOf(keyword.toLowerCase()) != -1) {
				return true;
			}			
		}
		return false;
	} 
	
}
