/*
 * Saves a new password for the account stored in the session and clears its must-change flag. It
 * then sends admins to the admin home page and everyone else to Home.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;

import java.sql.SQLException;

public class ChangePassword extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(UserContext userContext) throws RequestException
	{
		Account account = null;

		try
		{
			String newPassword = userContext.request.getParameter("NEW_PASSWORD");
			account = (Account) userContext.session.getAttribute("ACCOUNT");
			// The session's Account object itself is changed and updated, so the session sees the
			// new password even before it is stored again.
			account.setPassword(newPassword);
			account.setNeedPasswordChange(false);
			account.update();
			userContext.session.setAttribute("ACCOUNT",account);
		}
		catch(SQLException e)
		{
			throw new RequestException("SQL Error in ChangePassword: "+e.toString());
		}

		// The admin flag on the account decides the target page. The username is not used here.
		if(account.getAdmin())
			return "/admin/home.vm";
		else
			return new Home().execute(userContext);
	}
}
