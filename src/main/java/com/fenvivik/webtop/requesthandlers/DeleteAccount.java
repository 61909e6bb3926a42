/*
 * Lets an administrator delete an account with all its records, chosen by the ID request
 * parameter, and then shows the user administration summary; users without the admin flag get the
 * Home page instead.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;

/**
 *	Deletes an account and all dependent records.
 *  Only admin can do this.
 *  
 */
public class DeleteAccount extends TopRequestHandler implements ContextRequestHandler 
{
	public DeleteAccount()
	{	;	}

	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
        
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");	
		if (!account.getAdmin())
		{
			tmplate = (new Home()).execute(userContext);
		}
		else
		{
			try
			{
				// A missing or non-numeric ID throws here; the exception is logged and null is
				// returned as the template name.
				int acctID = Integer.parseInt(userContext.request.getParameter("ID"));
				Account.deleteAllRecords(acctID);	
				tmplate = (new UserAdminSummary()).execute(userContext);
			}
			catch (Exception e)
			{
				String err = "Exception in DeleteAccount: " + e.toString();
				ServiceManager.errorLog.log(err);
				System.out.println(err);
			}        
		}
		
		return tmplate;
	}

}
