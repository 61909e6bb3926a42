/*
 * Builds the user administration page for admins and sends anyone else to the home page. TYPE can
 * first reset account statuses from a checkbox list or run the quota calculation. Then every
 * account is listed with a logged-in flag taken from the updater's session table, together with
 * licence counts and formatting helpers for the template.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.ByteConverter;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.tasks.QuotaCalculator;
import com.fenvivik.webtop.services.tasks.WebtopUpdater;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserAdminSummary extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		String tmplate = "/admin/userHome.vm";
		final String typ = userContext.request.getParameter("TYPE");
		final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		try
		{
			if (account.getAdmin())
			{
				if (typ != null)
				{
					if (typ.equals("STATUS_UPDATE"))
					{
						// Every account is set to "I" first, so only those whose IDs arrive as
						// ACCT_STATUS values end as "A"; when none are submitted, all stay "I".
						Account.updateAllStatus("I");
						final String[] stats = userContext.request.getParameterValues("ACCT_STATUS");
						if (stats != null)
						{
							for (int i = 0; i < stats.length; i++)
							{
								Account.updateStatus(Integer.parseInt(stats[i]), "A");
							}
						}
					}
					else if (typ.equals("QUOTACALC"))
					{
						final QuotaCalculator quotaCalc = new QuotaCalculator();
						// Runs the quota calculation inside this request, before the account list
						// below is read.
						quotaCalc.checkCondition();
					}
				}
				final ArrayList allUsers = Account.readAll();
				Account acct = null;
				Hashtable acctInfo = null;
				for (int i = 0; i < allUsers.size(); i++)
				{
					acct = (Account) allUsers.get(i);
					// An account counts as logged in exactly when sessionInfo holds an entry under
					// its ID.
					acctInfo = (Hashtable) WebtopUpdater.sessionInfo.get(new Integer(acct.getAccountID()));
					if (acctInfo == null)
					{
						acct.setIsLoggedIn(false);
					}
					else
					{
						acct.setIsLoggedIn(true);
					}
				}
				userContext.context.put("users", allUsers);
				userContext.context.put("licensedUsers", "5");
				// Derived from the fixed count of five, e.g. 3 accounts gives "2".
				userContext.context.put("usersLeft", (5 - allUsers.size()) + "");
				userContext.context.put("byteConverter", new ByteConverter());
				userContext.context.put("dateFormatter", new DateFormatter());
				userContext.context.put("timezone", userContext.session.getAttribute("timezone"));
			}
			else
			{
				tmplate = new Home().execute(userContext);
			}
		}
		catch (Exception e)
		{
			throw new RequestException("Error in Home: " + e.toString());
		}
		return tmplate;
	}
}
