/*
 * Deletes one of the user's mail filters, chosen by the ID parameter, together with its rules and
 * actions, and then shows the email options page.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.filters.MailFilter;
import com.fenvivik.webtop.filters.UserAction;
import com.fenvivik.webtop.filters.UserRule;
import com.fenvivik.webtop.people.Account;

/**
 *	Deletes a message filter for the current user.
 */
public class DeleteFilter extends TopRequestHandler implements ContextRequestHandler 
{
	public DeleteFilter()
	{	;   }
	
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");	
		MailFilter filter = null;
		
		try
		{
			// A missing or non-numeric ID, or any delete failure, is logged and null is returned
			// as the template name.
			int id = Integer.parseInt(userContext.request.getParameter("ID"));
			filter = MailFilter.read(id);
			// Only a filter owned by the current account is removed; for any other the options
			// page is shown unchanged.
			if (filter.getAccountID() == account.getAccountID())
			{
				// The filter's rules and actions are deleted before the filter record itself, so
				// the dependent rows go first.
				UserRule.delete(filter.getMailFilterID());
				UserAction.delete(filter.getMailFilterID());
				MailFilter.delete(filter.getMailFilterID());
			}
			tmplate = (new EmailOptions()).execute(userContext);
		}
		catch (Exception e)
		{
			String err = "Exception in DeleteFilter: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		
		return tmplate;
	}
	
}
