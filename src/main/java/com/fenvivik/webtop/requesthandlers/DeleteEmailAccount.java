/*
 * Deletes one of the user's email accounts, chosen by EMAIL_ACCOUNT_ID, and then shows the email
 * options page.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

/**
 *	Deletes an email account and redisplays the email options page.
 *  
 */
public class DeleteEmailAccount extends TopRequestHandler implements ContextRequestHandler 
{
	public DeleteEmailAccount()
	{	;   }
	
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		
		// Parsed outside the try, so a missing or non-numeric ID reaches the caller as a
		// NumberFormatException.
		int emailAccountID = Integer.parseInt(userContext.request.getParameter("EMAIL_ACCOUNT_ID"));		
		try
		{
			EmailAccount emailAccount = EmailAccount.read(emailAccountID);
			// An ID that does not exist or belongs to another account deletes nothing, and the
			// options page is shown as usual.
			if (emailAccount != null && emailAccount.getAccountID() == account.getAccountID())
			{
				EmailAccount.delete(emailAccountID);
			}
			tmplate = (new EmailOptions()).execute(userContext);
		}
		catch (Exception e)
		{
			String err = "Exception in AddEditEmailAccount: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}	
		
		return tmplate;
	}
	
}
