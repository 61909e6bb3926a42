package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Email;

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
			final MimeMessage msg = Email.createMimeMessage(email.getElementID());
			userContext.response.setContentType("text/plain");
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
