/*
 * Matches a message when any whitespace-separated keyword from the rule text appears, with case
 * ignored, inside the value of any header.
 */
package com.fenvivik.webtop.filters;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.mail.Header;
import javax.mail.internet.MimeMessage;

/**
 * Email has certain keywords in the header.
 */

public class HeaderKeywordsRule extends UserRule implements FilterRule
{
    private String name = "HEADER_KEYWORDS";
    private String description = "has keywords in the message header";
    private String actionText = "has the any of the following keywords in the message header:";
    private int inputType = TEXT_INPUT;


	public String getRuleName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public boolean matchRule(int accountID, MimeMessage msg)
		throws Exception
	{
        String keyword = null;
        // StringTokenizer splits on whitespace only, so "urgent invoice" gives two keywords and a
        // phrase cannot match as one unit. Empty text gives no tokens, and the rule returns false.
        StringTokenizer tok = new StringTokenizer(getUserText1());

        while (tok.hasMoreTokens())
        {
            keyword = tok.nextToken();

       		// The headers are enumerated again for each keyword. Only header values are searched,
       		// never header names, so the keyword "subject" matches only if it appears inside some
       		// value.
       		Enumeration e = msg.getAllHeaders();
       		Header h = null;
       		while (e.hasMoreElements())
       		{
        		h = (Header) e.nextElement();
                if (h.getValue().toLowerCase().indexOf(keyword.toLowerCase()) != -1)
                	return true;
       		}
        }

		return false;
	}
}
