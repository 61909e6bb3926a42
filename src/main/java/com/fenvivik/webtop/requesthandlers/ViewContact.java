/*
 * Shows either one contact or a named contact group from the session account. A non-empty NAME
 * lists that account's contacts in the group. Otherwise the contact with the given ID is read,
 * checked against the account, and passed to the service registered as "C" to fill the context.
 * Failures are logged, and the template chosen so far is still returned.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

public class ViewContact extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		String tmplate = "/contacts/viewContact.vm";
		final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		final WebtopService service = (WebtopService) WebtopServiceManager.services.get("C");
		// fails outside the try block when the ID parameter is not a number; a group view has no ID
		if (userContext.request.getParameter("ID") != null)
			Integer.parseInt(userContext.request.getParameter("ID"));
		final String groupName = userContext.request.getParameter("NAME");
		try
		{
			Contact contact = null;
			// NAME takes precedence, so ID is ignored when both are sent.
			if (groupName != null && groupName.length() > 0)
			{
				userContext.context.put("groupName", groupName);
				// Reading by account ID limits the group to the session account's own contacts.
				userContext.context.put("contacts", Contact.readByGroupName(account.getAccountID(), groupName));
				tmplate = "/contacts/viewGroup.vm";
			}
			else
			{
				contact = new Contact();
				contact.setElementID(Integer.parseInt(userContext.request.getParameter("ID")));
				contact.read();
				if (contact.getAccountID() != account.getAccountID())
				{
					// Caught below and only logged, so the page renders without contact data.
					throw new RequestException("Contact " + contact.getElementID() + " does not belong to the account");
				}
				// Only the presence of POPUP matters here; its value is not read.
				if (userContext.request.getParameter("POPUP") != null)
				{
					userContext.context.put("POPUP", "Y");
				}
				service.populateContext(contact, userContext.context);
			}
		}
		catch (final Exception e)
		{
			final String err = "Exception in ViewContact: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		return tmplate;
	}
}
