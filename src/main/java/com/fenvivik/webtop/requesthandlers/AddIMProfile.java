/*
 * Adds an instant-messaging profile for the account stored in the session, building it from form
 * fields. It can optionally register the profile with a Jabber server and then log in to it. With
 * no ACTION it shows the add form. Any other ACTION runs in this order: create, demote the other
 * profiles if needed, insert, register, log in, attach to the session account, then render the IM
 * home page. Registration and login failures come back as text and are put in the context instead
 * of being thrown.
 */
package com.fenvivik.webtop.requesthandlers;

import com.echomine.jabber.Jabber;
import com.echomine.jabber.JabberContext;
import com.echomine.jabber.JabberSession;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

import java.util.HashMap;

public class AddIMProfile extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;

		String action = userContext.request.getParameter("ACTION");
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");

		try
		{
			if(action == null)
				tmplate = "/im/addProfile.vm";
			else
			{
				// The session's ACCOUNT is used as is. createProfile reads its account ID from it.
				ImProfile profile = createProfile(userContext,account);

				// This runs before insert(), so the new profile is not yet stored when the
				// account's existing profiles are set to secondary.
				if(profile.getPrimaryProfile())
					ImProfile.setAllToSecondary(account);

				// insert the profile into the database
				profile.insert();

				String regError=null;
				String loginError=null;

				// register this profile if requested, then login if it is set to login automatically
				String register = userContext.request.getParameter("AUTO_REGISTER");
				if(register != null && register.equals("Y"))
					regError = registerJabberAccount(profile);

				// Login is skipped when registration was requested and failed. It is also skipped
				// when auto-login is off. If AUTO_REGISTER was not "Y", regError stays null and
				// only the auto-login flag decides.
				if(regError == null && profile.getAutoLogin())
					loginError = IMAuthentication.loginJabberServer(userContext,account,profile);

				account.addProfile(profile);

				// put the errors in the context so we can display them
				userContext.context.put("registrationError",regError);
				// Both keys are always put in the context, even when null, so the template can
				// test each one.
				userContext.context.put("loginError",loginError);

				tmplate = new IMHome().execute(userContext);
			}
		}
		catch(Exception e)
		{
			// Every exception, including the NullPointerException from a missing PRIMARY or
			// AUTO_LOGIN parameter, is rewrapped here as a RequestException.
			throw new RequestException("Error in AddIMProfile: "+e.toString());
		}

		return tmplate;
	}

	/**
	 * Connects to the profile's server and port and registers its username and password. It
	 * returns null on success. On any failure, including a non-numeric port, it returns an error
	 * message instead of throwing.
	 */
	public static String registerJabberAccount(ImProfile profile)
	{
		String errorMsg = null;

		try
		{
			JabberContext context = new JabberContext(profile.getUsername(),profile.getPassword(),profile.getServerName());
			context.setResource(profile.getImResource());
			Jabber jabber = new Jabber();
			JabberSession session = jabber.createSession(context);
			session.connect(profile.getServerName(),Integer.parseInt(profile.getPort()));
			HashMap registerFields = new HashMap();
			registerFields.put("username",profile.getUsername());
			registerFields.put("password",profile.getPassword());
			session.getUserService().register(profile.getServerName(),registerFields);
		}
		catch(Exception e)
		{
			errorMsg = "There was an error registering with the Jabber server: "+e.toString();
		}

		return errorMsg;
	}

	/**
	 * Builds an unsaved profile from the request. The resource is always "webtop" and the profile
	 * starts visible. PRIMARY and AUTO_LOGIN must both be present: each is compared with "Y", and
	 * any other value means false.
	 */
	public static ImProfile createProfile(UserContext c, Account account)
	{
		ImProfile profile = new ImProfile();

		profile.setAccountID(account.getAccountID());
		profile.setName(c.request.getParameter("NAME"));
		profile.setUsername(c.request.getParameter("USERNAME"));
		profile.setPassword(c.request.getParameter("PASSWORD"));
		profile.setServerName(c.request.getParameter("SERVER_NAME"));
		profile.setPort(c.request.getParameter("PORT"));
		profile.setImResource("webtop");
		profile.setInvisible(false);

		if(c.request.getParameter("PRIMARY").equals("Y"))
			profile.setPrimaryProfile(true);
		else
			profile.setPrimaryProfile(false);

		if(c.request.getParameter("AUTO_LOGIN").equals("Y"))
			profile.setAutoLogin(true);
		else
			profile.setAutoLogin(false);

		return profile;
	}
}
