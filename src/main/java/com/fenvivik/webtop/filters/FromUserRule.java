/*
 * Matches a message when its first From address contains any address from the rule's text,
 * compared as a substring with case ignored.
 */
package com.fenvivik.webtop.filters;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sender is one of certain email addresses.
 */

public class FromUserRule extends UserRule implements FilterRule
{
    private String name = "FROM_USER";
    private String description = "from specific email address(s)";
    private String actionText = "from any of the following email addresses:";
    private int inputType = TEXT_INPUT;


	public String getRuleName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public boolean matchRule(int accountID, MimeMessage msg)
		throws Exception
	{
    	Address[] from = msg.getFrom();

    	if (from != null && from.length > 0) {
        	InternetAddress[] addresses = InternetAddress.parse(getUserText1());
        	for (int i=0; i<addresses.length; i++) {
            	if (from[0].toString().toLowerCase().indexOf(addresses[i].toString().toLowerCase()) != -1) {
                	return true;
            	}
        	}
    	}

		return false;
	}
}
