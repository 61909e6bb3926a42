/*
 * Logs a user in. It first works out how many trial days remain, read from a stored install date.
 * Then it checks the credentials against Webtop.WTAuthenticator and enforces the user-count limit.
 * Each outcome chooses a template: the login form, an error page, the password-change page, the
 * admin home page, or the regular Home page. On success the account goes into the session, the
 * last-login time and quota are updated, and the stored "^"-separated settings are copied into
 * session attributes.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.servlets.Webtop;
import com.fenvivik.webtop.utility.ImportFromATP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Authenticate extends TopRequestHandler implements ContextRequestHandler
{
	private static final long MILLIS_IN_A_DAY = 1000*60*60*24;

	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		Account acct=null;

		try
		{
			String user = userContext.request.getParameter("USERNAME");
			String pass = userContext.request.getParameter("PASSWORD");

			/*** check the expiration date **/
			userContext.context.put("appName",ServiceManager.props.getProperty("appName"));
			userContext.context.put("version","2.03");
			int daysLeft=0;

			// The trial countdown applies only when ImportFromATP.comm is null. Otherwise daysLeft
			// stays 0 and always passes the check below.
			if(ImportFromATP.comm == null)
			{
				Date installDate = readInstallDate();

				Date currDate = new Date();

				// Whole days since install are truncated by integer division. For example, 10.9
				// days gives 30 - 10 = 20 days left, while 31 days gives -1 and sends the user to
				// the login page.
				daysLeft = 30 - (int)((currDate.getTime() - installDate.getTime()) / MILLIS_IN_A_DAY);

				userContext.context.put("daysLeft",new Integer(daysLeft));
			}

			String wapBrowser = userContext.request.getHeader("ACCEPT");
			if(wapBrowser.indexOf("WML") != -1 || wapBrowser.indexOf("wml") != -1 )
				userContext.session.setAttribute("WAP","YEP");

			// A daysLeft above 30 means the stored install date is in the future. That case is
			// also treated as not allowed.
			if(user == null || pass == null || daysLeft < 0 || daysLeft > 30)
				tmplate = "/login.vm";
			else
			{
				if(Webtop.WTAuthenticator.authenticate(user,pass))
				{
					// check to make sure we are not going over our user limit
					checkLimit(5);

					acct = Account.read(user);

					// A status of "I" marks the account as deactivated. The password has already
					// been verified, but no session is created.
					if(acct.getStatus().equals("I"))
					{
						userContext.context.put("message","Your account has been deactivated.  Please see your administrator for further details.");
						tmplate = "/errors/invalidLogin.vm";
					}
					else
					{
						userContext.session.setAttribute("ACCOUNT", acct);
						userContext.session.setAttribute("BROWSER", userContext.request.getParameter("BROWSER"));

						// Setting tmplate here leaves the rest of this branch running, but the
						// early return below then skips putSettingsInSession and the home page.
						if(acct.getNeedPasswordChange())
							tmplate = "/changePassword.vm";

						if(acct.getLastLogin() == null)
							userContext.session.setAttribute("FIRST_LOGIN","Y");

						acct.updateLastLogin();

						// go in and set the quota values for this account in the database
						Account.setQuotaValues(acct);
					}
				}
				else
				{
					userContext.context.put("message","You have entered an invalid username / password combination.  "+
						"Please reverify your information and try again.");

					tmplate = "/errors/invalidLogin.vm";
				}
			}

			// Any non-null tmplate means login stopped or was redirected. Only a full success
			// falls through with acct set.
			if(tmplate != null)
				return tmplate;

			// we were successful in authenticating them, so put some of their settings in their session
			putSettingsInSession(userContext, acct);

			// if they are the administrator, take them to the admin home page
			// otherwise take them to the regular home page
			if(acct.getUsername().equalsIgnoreCase("admin"))
				return "/admin/home.vm";

			return new Home().execute(userContext);
		}
		catch(SQLException e)
		{
			throw new RequestException("SQL Error in Authenticate: "+e.toString());
		}
	}

	/**
	 * Reads the install date from the first line of the reminder file, in MM-dd-yyyy form. If the
	 * file or that line is missing, it writes today's date there instead, unless more than 10
	 * emails are already stored. The expiry RequestException thrown inside the try is caught below
	 * and rewrapped with the installation-error message, like any other failure.
	 */
	private Date readInstallDate() throws RequestException
	{
		Date installDate = null;

		String filename = ServiceManager.props.getProperty("file.resource.loader.path")+"/reminders/newReminder.vm";
		
		try
		{
			File expFile = new File(filename);

			if(expFile.exists())
			{
				BufferedReader in = new BufferedReader(new FileReader(expFile));
				String dateStr = in.readLine();

				if(dateStr != null)
					installDate = DateFormatter.parseDate(dateStr,"MM-dd-yyyy");

				in.close();
			}

			// if there is no date here, set the current date to be the installation
			// date and put into the file for future reference
			if(installDate == null)
			{
				if(Email.getNumEmail() > 10)
					throw new RequestException("\n<br><br><b>Your Webtop installation has expired.  Please visit <a href=\"http://www.product-site.example\">www.product-site.example</a> to purchase this software.  Thank you.</b>\n");

				installDate = new Date();
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(expFile)));

				out.println(DateFormatter.dateFormat(installDate,"MM-dd-yyyy"));

				out.close();
			}

			return installDate;
		}
		catch(Exception e)
		{
			throw new RequestException("You have an error in your installation (possibly a corrupt or missing file).  The root error is: "+e.toString());
		}
	}

	/**
	 * Throws only when the count is above num. For example, 7 accounts with num 5 produces a
	 * message asking to remove 2 users.
	 */
	private void checkLimit(int num) throws RequestException, SQLException
	{
		int current = Account.numAccounts();

		if(current > num)
			throw new RequestException("\n<br><br><b>Your Webtop installation has a user license limit of "+num+" users.  "+
			                           "You currently have "+current+" users in the database.  Please remove "+(current-num)+
			                           " user(s) to remain compliant with your user license.</b>");
	}

	// put some of the users settings into their session for easy retrieval in the system
	public static void putSettingsInSession(UserContext userContext, Account account) throws SQLException
	{
		// Reads the settings as one string of name=value pairs joined by "^", such as
		// "S_TIMEZONE=GMT^S_X=1". Each pair becomes a session attribute. S_TIMEZONE is also stored
		// as a TimeZone under "timezone", and TimeZone.getTimeZone returns GMT for an unknown ID.
		// A pair without "=" makes substring(0,-1) throw StringIndexOutOfBoundsException.
		Note settings = Account.readSettings(account.getAccountID());

		if(settings == null)
			return;

		String settingStr = settings.getElementData();
		StringTokenizer tokenizer = new StringTokenizer(settingStr,"^");
		String token = null;
		String name = null;
		String valu = null;
		int indx;

		while(tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
			indx = token.indexOf("=");
			name = token.substring(0,indx);
			valu = token.substring(indx+1);

			if(name.equals("S_TIMEZONE")) // they have a setting for time zone
			{
				userContext.session.setAttribute("timezone",TimeZone.getTimeZone(valu));
			}

			userContext.session.setAttribute(name,valu);
		}
	}
}
