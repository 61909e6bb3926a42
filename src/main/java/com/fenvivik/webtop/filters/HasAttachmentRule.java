/*
 * Matches a message that has attachments. The whole test is handed to
 * CheckPOPMailAction.lookForAttachments, the same check ForwardEmail uses to set the attachment
 * flag on stored copies.
 */
package com.fenvivik.webtop.filters;

import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;

import javax.mail.internet.MimeMessage;

/**
 * Email has at least one attachment.
 */

public class HasAttachmentRule extends UserRule implements FilterRule
{
    private String name = "HAS_ATTACHMENT";
    private String description = "has at least one attachment";
    private String actionText = "has at least one attachment";
    /**
     * With NO_INPUT, matchRule never reads any user text.
     */
    private int inputType = NO_INPUT;


	public String getRuleName() { return name; }
	public String getDescription() { return description; }
	public String getActionText() { return actionText; }
	public int getInputType() { return inputType; }


	public boolean matchRule(int accountID, MimeMessage msg)
		throws Exception
	{
		return CheckPOPMailAction.lookForAttachments(msg);
	}
}
