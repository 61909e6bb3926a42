/*
 * Handles the admin screens for creating and editing user accounts, picking a step from the ACTION
 * request parameter. With no ACTION it shows the blank add form. "insert" builds an Account from
 * the form, stores it, gives it a root folder and starts its services. "displayForUpdate" loads
 * one account for the edit form. "update" saves the edited form and refreshes its quota values.
 * Both insert and update then render the user summary page through UserAdminSummary.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.sql.SQLException;

public class AddEditUser extends TopRequestHandler implements ContextRequestHandler
{
	/**
	 * Returns the template path to render. An ACTION value that matches no branch leaves tmplate
	 * null, and null is returned.
	 */
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;

		String action = userContext.request.getParameter("ACTION");

		try
		{
			if(action == null)
				tmplate = "/admin/addUser.vm";
			else if(action.equals("insert"))
			{
				// The insert is refused only when the count is exactly 5. The message is raised as
				// a RequestException before anything is written.
				if(Account.numAccounts() == 5)
					throw new RequestException("\n<br><br><b>You are trying to add more users than your current user license "+
					                           "limit allows.  If you would like more users added to your Webtop installation, "+
					                           "please visit <a href=\"http://www.product-site.example\" target=\"top\">"+
					                           "www.product-site.example</a> to purchase more user licenses.</b>");

				// insert the row into the database
				Account acct = populateAccount(userContext);
				// The root folder below runs after this insert and takes its account ID from acct.
				// Because of that, the order of these steps must stay as it is.
				acct.insert();

				// create the root folder for this user
				Folder newFolder = new Folder();
				// Parent ID 0 places the folder at the top level. setEditable(false) keeps the
				// user from renaming or moving their root folder.
				newFolder.setParentID(0);
				newFolder.setAccountID(acct.getAccountID());
				newFolder.setName(acct.getUsername());
				newFolder.setEditable(false);
				newFolder.insert();
				WebtopServiceManager.initializeServices(acct);

				tmplate = new UserAdminSummary().execute(userContext);
			}
			else if(action.equals("displayForUpdate"))
			{
				CacheManager.remove("account", new Integer(userContext.request.getParameter("ID"))); // read() would give the cached, pre-edit account
				// A missing or non-numeric ID raises NumberFormatException. Only SQLException is
				// wrapped here, so that exception passes out of execute as is.
				Account acct = Account.read(Integer.parseInt(userContext.request.getParameter("ID")));
				userContext.context.put("acct", acct);

				tmplate = "/admin/editUser.vm";
			}
			else if(action.equals("update"))
			{
				Account acct = populateAccount(userContext);

				acct.update();
				// Quota values are recomputed from the saved account, so this call must come after
				// update().
				Account.setQuotaValues(acct); // update the quota values for this account

				tmplate = new UserAdminSummary().execute(userContext);
			}
		}
		catch(SQLException e)
		{
			throw new RequestException("SQL Error in Home: "+e.toString());
		}

		return tmplate;
	}

	/**
	 * Copies the add and edit form fields into a new Account. The account ID is set only when
	 * ACCOUNT_ID is present, so the insert form can leave it out. A missing or non-numeric
	 * QUOTA_SIZE makes Long.parseLong throw NumberFormatException.
	 */
	private Account populateAccount(UserContext userContext)
	{
		Account account = new Account();

		if(userContext.request.getParameter("ACCOUNT_ID") != null)
			account.setAccountID(Integer.parseInt(userContext.request.getParameter("ACCOUNT_ID")));

		account.setUsername(userContext.request.getParameter("USERNAME"));
		account.setPassword(userContext.request.getParameter("PASSWORD"));
		account.setFirstname(userContext.request.getParameter("FIRSTNAME"));
		account.setLastname(userContext.request.getParameter("LASTNAME"));
		account.setStatus(userContext.request.getParameter("STATUS"));

		account.setAdmin(StrLib.stringToBoolean(userContext.request.getParameter("IS_ADMIN")));
		account.setNeedPasswordChange(StrLib.stringToBoolean(userContext.request.getParameter("PWORD_CHANGE")));

		account.setQuotaSize(Long.parseLong(userContext.request.getParameter("QUOTA_SIZE")));

		return account;
	}
}
