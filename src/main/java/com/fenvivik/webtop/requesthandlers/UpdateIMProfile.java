/*
 * Handles editing of the session account's IM profiles, with ACTION choosing the path. With no
 * ACTION it shows the edit form for profile ID. PRIMARY_UPDATE makes one profile the primary, and
 * UPDATE saves form fields over an existing profile. Each path first checks that the stored
 * profile belongs to the session account, and both update paths then render the IM home page.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

public class UpdateIMProfile extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		String tmplate = null;
		String action = userContext.request.getParameter("ACTION");
		final String id = userContext.request.getParameter("ID");
		int profileID;
		ImProfile profile = null;
		final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		try
		{
			if (action == null)
			{
				profileID = Integer.parseInt(id);
				profile = ImProfile.readByID(profileID);
				// Like every other failure here, this refusal reaches the caller wrapped with the
				// "Error in UpdateIMProfile" prefix.
				if (profile.getAccountID() != account.getAccountID())
				{
					throw new RequestException("You are not authorized to update this IM profile!");
				}
				userContext.context.put("profile", ImProfile.readByID(profileID));
				tmplate = "/im/editProfile.vm";
			}
			else if (action.equals("PRIMARY_UPDATE"))
			{
				profile = ImProfile.readByID(Integer.parseInt(userContext.request.getParameter("PRIMARY_PROFILE")));
				if (profile.getAccountID() != account.getAccountID())
				{
					throw new RequestException("You are not authorized to update this IM profile!");
				}
				// All profiles are demoted before the chosen one is promoted, so it ends as the
				// only primary.
				ImProfile.setAllToSecondary(account);
				profile.updateToPrimary();
				// Keeps the session's Account object in step with the profile just saved.
				account.updateProfile(profile);
				tmplate = new IMHome().execute(userContext);
			}
			else if (action.equals("UPDATE"))
			{
				profileID = Integer.parseInt(id);
				profile = ImProfile.readByID(profileID);
				if (profile.getAccountID() != account.getAccountID())
				{
					throw new RequestException("You are not authorized to update this IM profile!");
				}
				// Rebuilds the profile from request fields; setting the ID back to the checked one
				// makes the update hit the row whose owner was verified.
				profile = AddIMProfile.createProfile(userContext, account);
				profile.setImProfileID(profileID);
				if (profile.getPrimaryProfile())
				{
					ImProfile.setAllToSecondary(account);
				}
				profile.update();
				account.updateProfile(profile);
				tmplate = new IMHome().execute(userContext);
			}
		}
		catch (Exception e)
		{
			// An unknown ACTION value skips every branch, and null is returned.
			throw new RequestException("Error in UpdateIMProfile: " + e.toString());
		}
		return tmplate;
	}
}
