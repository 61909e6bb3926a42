/*
 * Matches when the message size falls within a byte range the user gave.
 */
package com.fenvivik.webtop.filters;

import javax.mail.internet.MimeMessage;

public class SizeRangeRule extends UserRule 
implements FilterRule {
	
	private String name = "SIZE_RANGE";
	private String description = "within a specific size range";
	private String actionText = "the email is within this size range (in bytes):";
	private int inputType = MIN_MAX_INPUT;
	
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
		
		// The bounds come from the first and second user texts; non-numeric text throws
		// NumberFormatException instead of returning false.
		int minBytes = Integer.parseInt(getUserText1());
		int maxBytes = Integer.parseInt(getUserText2());
		int msgSize = msg.getSize();
		
		// Both ends are inclusive: with 1000 and 5000, sizes 1000 and 5000 match but 5001 does
		// not, and a minimum above the maximum matches nothing.
		if (msgSize >= minBytes && msgSize <= maxBytes) {
			return true;
		}
		
		return false;
	} 
	
}
