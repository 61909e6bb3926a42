/*
 * Matches when any whitespace-separated keyword from the first user text appears, ignoring case,
 * in the subject.
 */
package com.fenvivik.webtop.filters;

import java.util.StringTokenizer;

import javax.mail.internet.MimeMessage;

public class SubjectKeywordsRule extends UserRule 
implements FilterRule {
	
	private String name = "SUBJECT_KEYWORDS";
	private String description = "has keywords in the subject";
	private String actionText = "has any of the following keywords in the subject:";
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
		
		// Get the subject
		String subject = msg.getSubject();
		// A null or empty subject never matches, so this rule cannot catch messages without a
		// subject.
		if (subject == null || subject.length() <= 0) {
			return false;
		}
		
		// Both sides are lowercased, so "invoice" matches "Your INVOICE is ready", and the
		// substring test means "art" also matches "Start".
		String subjLower = subject.toLowerCase();
		
		// Iterate through keywords
		StringTokenizer tok = new StringTokenizer(getUserText1());
		String token;
		while (tok.hasMoreTokens()) {
			token = tok.nextToken().toLowerCase();
			if (subjLower.indexOf(token) != -1) {
				return true;
			}
		}
		
		return false;
	} 
	
}
