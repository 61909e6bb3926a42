package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.ByteConverter;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.people.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * <p>Description: This RequestHandler inserts/updates the settings for a user
 * if there is an "ACTION = SAVE" parameter found in the request.
 *
 * <p>The general refresh rate and any other account settings are retrieved
 * in order to present them to the client for their viewing pleasure.
 */
public class Settings extends TopRequestHandler implements ContextRequestHandler
{
	/**
	 * <p>Description: This method executes the RequestHandler.
	 *
	 * @param userContext All of the user's data and information contained in the UserContext object.
	 */
	public String execute(UserContext userContext) throws RequestException
	{
		Account					account = (Account)userContext.session.getAttribute("ACCOUNT");
		Note					settings = null;
        String 					action = userContext.request.getParameter("ACTION");

		try {
			Account.setQuotaValues(account);	// Refresh the quota sizes of the account

			/* First, save settings if the 'ACTION' is set to 'SAVE' */
			if (action != null && action.equals("SAVE")) {
				settings = new Note();
				String			ID = userContext.request.getParameter("ID");
				if (ID != null && ID.length() > 0) {
					settings.setElementID(Integer.parseInt(ID));
					settings.read();
					if (settings.getAccountID() != account.getAccountID()) {
						throw new RequestException("Settings " + ID + " do not belong to the account");
					}
				}

				/* Get and parse through the parameters in the request */
				StringBuffer	settingsStr = new StringBuffer();
				Enumeration		parameterNames = userContext.request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String			param = (String)parameterNames.nextElement();

					if (param.startsWith("S_") && !param.equals("S_NEW_PASSWORD")) {
						/* This is an interesting case in which the refresh rate is being
						   saved in MILLISECONDS rather than SECONDS, so the conversion is
						   made here, and then converted back on the client. */
						if (param.indexOf("S_REFRESH_RATE") != -1) {
							int				rate = Integer.parseInt(userContext.request.getParameter(param));
							settingsStr.append(param).append("=").append((long)(rate*1000)).append("^");
						} else {
							settingsStr.append(param).append("=").append(userContext.request.getParameter(param)).append("^");
						}
					}
				}
				String 			newPassword = userContext.request.getParameter("S_NEW_PASSWORD");
				if (newPassword != null && newPassword.length() > 0) {
					account.setPassword(newPassword);
					account.setNeedPasswordChange(false);
					account.update();
					userContext.session.setAttribute("ACCOUNT", account);
					userContext.context.put("popup", "Your settings have been successfully updated and your password has been changed.  You may have to logout and back in again for all updates to take effect.");
				} else {
					userContext.context.put("popup", "Your settings have been successfully updated.  You may have to logout and back in again for all updates to take effect.");
				}
                // Save the settings in the Note entry directly and remove account from the cache, so it's settings can be reloaded
				saveSettings(settings, settingsStr.toString(), account);
				CacheManager.remove("account_settings", new Integer(account.getAccountID()));
				/* Put account settings in the current user's context */
				Authenticate.putSettingsInSession(userContext, account);
			}

			/* Second, read the settings if they haven't changed because of an update */
			if (settings == null) {
				// Retrieve data from the database
				settings = Note.readByName(account.getAccountID(), userContext.request.getParameter("TYPE"));
			}

			/* Finally, put data in the VM Context for the client */
			String				token = null;
			String				name = null;
			String				valu = null;

			/* Iterate through the settings to get them into a format suitable for the client */
			if (settings != null) {
				StringTokenizer		tokenizer = new StringTokenizer(settings.getElementData(), "^");
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
					int				indx = token.indexOf("=");
					name = token.substring(0, indx);
					valu = token.substring(indx+1);

					/* Convert the refresh rate back to SECONDS from MILLISECONDS */
					if (name.indexOf("S_REFRESH_RATE") != -1) {
						long			rate = Long.parseLong(valu);
						userContext.context.put(name, (rate/1000L) + "");
					} else {
						userContext.context.put(name, valu);
					}
				}
			}

			// Collect the sorted time zone IDs that are longer than three characters
			String[]			tz = TimeZone.getAvailableIDs();
			ArrayList			timezones = new ArrayList();
			for (int i = 0; i < tz.length; i++) {
				if (tz[i].length() > 3) {
					timezones.add(tz[i]);
				}
			}
			Collections.sort(timezones);
			// This facilitates converting bytes to KB or MB in Velocity Templates
			userContext.context.put("byteConverter", new ByteConverter());
			userContext.context.put("timezones", timezones);
			userContext.context.put("settings", settings);
		} catch (Exception e) {
			throw new RequestException("Exception caught in Settings: " + e.toString());
		}
		
		return userContext.request.getParameter("TEMPLATE");
	}


	public static void saveSettings(Note settings, String settingsStr, Account account)  throws Exception
	{
		Folder			folder = Folder.readAccountFolder(account);
		settings.setAccountID(account.getAccountID());
		settings.setFolderID(folder.getFolderID());
		settings.setName("GLOBAL");
		settings.setElementType(null);
		settings.setElementSize(settingsStr.length());
		settings.setElementDate(new Date());
		settings.setElementData(settingsStr);
		settings.setSender(account.getUsername());
		settings.setHasRead(true);
		settings.setHasAttachments(false);
		settings.setErrorMsg(null);

		if (settings.getElementID() == -1) {
			// Insert data into the database
			settings.insert(settingsStr.toString());
		} else {
			// Update the existing entry in the database
			settings.update(settingsStr.toString());
		}
	}


    /**
     * <p>Description: This function takes a String of user settings and puts them
     * in a Properties object so the values can be used in the users session
     * for retrieving various user specific settings.
     *
     * @param settingStr The String of individual settings for an account, i.e. S_EMAIL_LINES
     * @return Properties collection of the user's settings
     */
     public static Properties parseSettings(String settingStr)
     {
		if (settingStr == null)  return null;
		Properties p = new Properties();
		String token = null;
		StringTokenizer tokenizer = new StringTokenizer(settingStr, "^");
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			int indx = token.indexOf("=");
			p.setProperty(token.substring(0, indx), token.substring(indx+1));
		}
		return p;		
     }

}
