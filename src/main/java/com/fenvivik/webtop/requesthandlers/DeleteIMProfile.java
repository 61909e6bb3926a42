/*
 * Deletes one of the user's instant-messaging profiles by ID. Its gateway records and profile
 * record are removed from the database and the profile is logged off the Jabber server. The
 * profile is then dropped from the in-memory account before the IM home page is shown.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.GatewayInfo;
import com.fenvivik.webtop.people.ImProfile;

/**
 *	Deletes an ImProfile from a user's collection of profiles.
 *  This involves removing the db records
 *  
 */
public class DeleteIMProfile extends TopRequestHandler implements ContextRequestHandler
{
	public DeleteIMProfile()
	{   ;   }

	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		String id = userContext.request.getParameter("ID");
		ImProfile profile = null;
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		try
		{
			int profileID = Integer.parseInt(id);
			profile = ImProfile.readByID(profileID);
			// Another account's profile raises a RequestException, which the catch below wraps
			// again with the "Error in DeleteIMProfile" prefix.
			if (profile.getAccountID() != account.getAccountID())
			{ throw new RequestException("You are not authorized to delete that profile!"); }
			else
			{
				GatewayInfo.deleteByProfileID(profileID);
				ImProfile.deleteByID(profileID);
				// Logoff errors are ignored because the records are already gone; this runs before
				// removeProfile so account.getProfile can still find the profile.
				try { IMAuthentication.logoffJabberServer(userContext, account.getProfile(profileID)); } catch (Exception e) {;}
				account.removeProfile(profileID);
				tmplate = (new IMHome().execute(userContext));
			}
		}
		catch (Exception e)
		{ throw new RequestException("Error in DeleteIMProfile: " + e.toString()); }
		
		return tmplate;
	}
}
