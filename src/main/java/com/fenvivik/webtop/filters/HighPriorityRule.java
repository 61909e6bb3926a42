/*
 * Matches a message marked high priority by any of three headers, checked in turn: X-Priority,
 * Priority and Importance.
 */
package com.fenvivik.webtop.filters;

import javax.mail.internet.MimeMessage;

/**
 * Email has been marked with HIGH priority.
 */

public class HighPriorityRule extends UserRule implements FilterRule
{
    private String name = "HIGH_PRIORITY";
    private String description = "marked as high priority";
    private String actionText = "is marked as high priority";
    private int inputType = NO_INPUT;


	public String getRuleName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public boolean matchRule(int accountID, MimeMessage msg)
		throws Exception
	{
		String[] priority;

		priority = msg.getHeader("X-Priority");
		// Only the first value of each header is read. X-Priority must equal "1" exactly, while
		// Priority "urgent" and Importance "high" are compared with case ignored. For example,
		// Importance "High" matches, but X-Priority "1 (Highest)" does not.
		if (priority != null && priority[0] != null && priority[0].equals("1")) {
			return true;
		}
		priority = msg.getHeader("Priority");
		if (priority != null && priority[0] != null && priority[0].toLowerCase().equals("urgent")) {
			return true;
		}
		priority = msg.getHeader("Importance");
		if (priority != null && priority[0] != null && priority[0].toLowerCase().equals("high")) {
			return true;
		}
		return false;
	}
}
