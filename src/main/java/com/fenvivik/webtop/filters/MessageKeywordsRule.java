/*
 * Matches a message when any whitespace-separated keyword from the rule text occurs in its body,
 * with case ignored. ReadEmail.processMimeMessage first splits the message into plain text, HTML,
 * attachment and inline parts. Only the text and HTML parts are searched.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.requesthandlers.ReadEmail;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.mail.internet.MimeMessage;

/**
 * Email has certain key words in the body.
 */

public class MessageKeywordsRule extends UserRule implements FilterRule
{
    private String name = "MESSAGE_KEYWORDS";
    private String description = "has keywords in the body of the message";
    private String actionText = "has any of the following keywords in the body of the message:";
    private int inputType = TEXT_INPUT;


	public String getRuleName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public boolean matchRule(int accountID, MimeMessage msg)
		throws Exception
	{
        StringBuffer txtMsg = new StringBuffer();
        StringBuffer htmlMsg = new StringBuffer();
        ArrayList attach = new ArrayList();
        ArrayList inline = new ArrayList();
        ReadEmail.processMimeMessage(msg, txtMsg, htmlMsg, attach, inline);

		// The text and HTML parts are lowercased once here, so only the keyword needs lowercasing
		// inside the loop. The space between them keeps a keyword from matching across their
		// boundary.
		String msgTextLower = txtMsg.toString().toLowerCase() + " " + htmlMsg.toString().toLowerCase();
        attach = null;
        inline = null;

        String keyword = null;
        // Because the text is split on whitespace, "quote request" matches either word alone.
        // Empty text gives no keywords, and the rule returns false.
        StringTokenizer tok = new StringTokenizer(getUserText1());

        while (tok.hasMoreTokens())
        {
            keyword = tok.nextToken();
            if (msgTextLower.indexOf(keyword.toLowerCase()) != -1)
                return true;
        }

		return false;
	}
}
