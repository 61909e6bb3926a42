/*
 * Streams the full raw MIME source of one stored email as text/plain, after checking that its
 * account matches the session's ACCOUNT. It returns null so no template is rendered. A missing or
 * non-numeric ID, another account's email or a read failure is only logged, and nothing is
 * written.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.people.Account;

import javax.mail.internet.MimeMessage;

public class ShowEmailSource extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		try
		{
			final Email email = new Email();
			email.setElementID(Integer.parseInt(userContext.request.getParameter("ID")));
			email.read();
			final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
			if (email.getAccountID() != account.getAccountID())
			{
				throw new RequestException("Email " + email.getElementID() + " does not belong to the account");
			}
			final MimeMessage msg = Email.createMimeMessage(email.getElementID());
			userContext.response.setContentType("text/plain");
			// writeTo serialises the message headers and body as they are, with no HTML escaping.
			msg.writeTo(userContext.response.getOutputStream());
		}
		catch (Exception e)
		{
			final String err = "Exception in ShowEmailSource: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		return null;
	}
}
