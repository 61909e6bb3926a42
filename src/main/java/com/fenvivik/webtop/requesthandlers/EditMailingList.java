/*
 * Shows and edits the subscriber addresses of one of the user's mailing-list email accounts.
 * ACTION ADD_NEW parses the NEW_SUBSCRIBERS text, inserts a ListAddress for each accepted address
 * and reports the rejects. ACTION DELETE removes one address after checking it belongs to this
 * list. Either way the current subscriber list is then read and shown. An account that is missing
 * or owned by someone else falls back to the email options page.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.ListAddress;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;

/**
 *	Displays and edits the subscriber list of a mailing list email account
 *  
 */
public class EditMailingList extends TopRequestHandler implements ContextRequestHandler 
{
	public EditMailingList()
	{	;	}
	
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;

		String action = userContext.request.getParameter("ACTION");
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");	
		EmailAccount emailAccount = null;
		
		try
		{
			int id = Integer.parseInt(userContext.request.getParameter("ID"));
			emailAccount = EmailAccount.read(id);
			if (emailAccount != null && emailAccount.getAccountID() == account.getAccountID())
			{
				if (action != null)
				{
					if (action.equals("ADD_NEW"))
					{
						ArrayList badAddresses = addNewSubscribers(userContext, emailAccount);
						userContext.context.put("badAddresses", badAddresses);
						// When some addresses were rejected, the submitted text is put back in the
						// context for the form.
						if (badAddresses.size() > 0)
						{
							userContext.context.put("NEW_SUBSCRIBERS", userContext.request.getParameter("NEW_SUBSCRIBERS"));
						}
					}
					else if (action.equals("DELETE"))
					{
						ListAddress address = ListAddress.read(Integer.parseInt(userContext.request.getParameter("ADDR_ID")));
						// The address must belong to this list's email account, so an ADDR_ID from
						// another list deletes nothing.
						if (address != null && address.getEmailAccountID() == emailAccount.getEmailAccountID())
						{
							ListAddress.delete(address.getListAddressID());
						}
					}
				}
				userContext.context.put("eAccount", emailAccount);
				userContext.context.put("subscribers", ListAddress.readByEmailAccountID(emailAccount.getEmailAccountID()));
				tmplate = "/email/editMailList.vm";
			}
			else
			{
				tmplate = (new EmailOptions()).execute(userContext);
			}
		}
		catch(Exception e)
		{
			// Any failure, including a missing or non-numeric ID, becomes a RequestException.
			throw new RequestException("Error in EditMailingList.execute(): " + e.toString());	
		}

		return tmplate;
	}
	
	/**
	 * Returns the tokens that could not be added; accepted ones are inserted as the loop goes, so
	 * a partly bad list still saves its good addresses.
	 */
	private ArrayList addNewSubscribers(UserContext userContext, EmailAccount eAcct) throws Exception
	{
		String subscriberList = userContext.request.getParameter("NEW_SUBSCRIBERS");
		// Tokens are split on spaces only; a missing NEW_SUBSCRIBERS parameter throws here and out
		// of the method.
		StringTokenizer tokenizer = new StringTokenizer(subscriberList, " ");
		ArrayList errorList = new ArrayList();
		String token = null;
		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken().trim();
			try
			{
				InternetAddress[] addr = InternetAddress.parse(token);
				// Only the first address parsed from a token is kept, and an empty parse result
				// throws and marks the token as bad.
				token = addr[0].getAddress();
				if (token.indexOf("@") == -1 || token.indexOf(".") == -1)
				{
					throw new Exception("invalid email address");
				}
				ListAddress la = new ListAddress();
				la.setEmailAccountID(eAcct.getEmailAccountID());
				la.setAddress(addr[0].getAddress());
				la.setSubscribeDate(new Date());
				la.insert();
			}
			catch (Exception e)
			{
				// For a token that parsed, the bare address is reported; otherwise the raw token
				// is.
				errorList.add(token);
			}
		}
		
		return errorList;
	}
}
