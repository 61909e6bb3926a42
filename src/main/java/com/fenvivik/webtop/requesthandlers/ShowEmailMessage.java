/*
 * Writes an HTML fragment for the message editor straight to the response and returns null, so no
 * template is rendered. With an ID it renders that stored email's body after checking it against
 * the session account. With only ACCOUNT_ID it writes that email account's signature, and with
 * neither it writes the session's draft text, if any. Session attributes choose the reply format,
 * image stripping and the draft override. Any failure is logged rather than thrown, which leaves
 * the response body unwritten.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

public class ShowEmailMessage extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		final String id = userContext.request.getParameter("ID");
		final String acctID = userContext.request.getParameter("ACCOUNT_ID");
		String newString = "";
		final String browser = (String) userContext.session.getAttribute("BROWSER");
		final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		try
		{
			if (id != null && id.length() > 0)
			{
				final Email email = new Email();
				email.setElementID(Integer.parseInt(id));
				email.read();
				// The email row must belong to the session's ACCOUNT; the RequestException is
				// caught below and only logged.
				if (email.getAccountID() != account.getAccountID())
				{
					throw new RequestException("Email " + id + " does not belong to the account");
				}
				final MimeMessage msg = Email.createMimeMessage(email.getElementID());
				StringBuffer mainMessage = new StringBuffer();
				// Fills mainMessage with the body and returns true when that body is HTML; the two
				// lists it is given are discarded here.
				final boolean htmlMessage = ReadEmail.processMimeMessage(msg, mainMessage, new ArrayList(), new ArrayList());
				newString = mainMessage.toString();
				String emailType = (String) userContext.session.getAttribute("S_NEW_EMAIL_TYPE");
				if (emailType == null)
				{
					emailType = "HTML";
				}
				String replyHeader = "";
				// Only the presence of REPLY matters, not its value; the header is built in the
				// session's email type, which defaults to HTML.
				if (userContext.request.getParameter("REPLY") != null)
				{
					replyHeader = StrLib.addBreakTags(ReplyForwardEmail.getReplyHeader(msg, emailType, browser, email
							.getAccountID()));
				}
				if (!htmlMessage)
				{
					// Plain text is escaped first so its characters show literally, then line
					// breaks become break tags and links open in the "top" target.
					newString = StrLib.createLinks(StrLib.addBreakTags(ReadEmail.escapeHTML(newString)), "target=\"top\"");
				}
				else
				{
					newString = ReadEmail.cleanHTML(newString);
					final String removeImg = (String) userContext.session.getAttribute("S_REMOVE_IMG");
					// A missing S_REMOVE_IMG counts as "Y", so stripping is on unless the session
					// sets some other value.
					if (removeImg == null || removeImg.equalsIgnoreCase("Y"))
					{
						newString = ReadEmail.removeNonImageIMGTags(newString);
					}
				}
				// A draft in the session replaces both the rendered body and the reply header.
				if (userContext.session.getAttribute("DRAFT_MSG") != null)
				{
					newString = (String) userContext.session.getAttribute("DRAFT_MSG");
				}
				else
				{
					newString = replyHeader + newString;
				}
			}
			else
			{
				if (acctID != null && acctID.length() > 0)
				{
					final EmailAccount acct = EmailAccount.read(Integer.parseInt(acctID));
					// A null result and an email account owned by another account both end in the
					// logged exception, so nothing is written.
					if (acct == null || acct.getAccountID() != account.getAccountID())
					{
						throw new RequestException("Email account " + acctID + " does not belong to the account");
					}
					final String signature = acct.getSignature();
					if (signature != null && signature.length() > 0)
					{
						newString = StrLib.addBreakTags(signature);
					}
				}
				else
				{ // this was a compose.. see if there was a draft message
					if (userContext.session.getAttribute("DRAFT_MSG") != null)
					{
						newString = (String) userContext.session.getAttribute("DRAFT_MSG");
					}
				}
			}
			userContext.response.setContentType("text/html");
			final PrintWriter pw = userContext.response.getWriter();
			pw.print(newString);
			pw.flush();
			pw.close();
		}
		catch (Exception e)
		{ //an error has occured
			final String err = "Exception in ShowEmailMessage: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		return null;
	}
}
