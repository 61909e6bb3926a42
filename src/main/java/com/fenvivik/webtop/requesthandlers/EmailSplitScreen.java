/*
 * Saves the SPLIT_SCREEN request value into the account's settings note, whose data is a string of
 * KEY=value entries each ended by '^'. Other entries are copied unchanged and in order, while the
 * S_SPLIT_SCREEN entry is replaced or appended. After saving, it clears the cached settings and
 * reloads them into the session. It then shows the split-screen template or the last email folder.
 * Any failure is wrapped in a RequestException.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.util.Date;
import java.util.StringTokenizer;

public class EmailSplitScreen extends TopRequestHandler implements ContextRequestHandler {
	/**
	 * Matched by substring, so any entry containing this text is treated as the split-screen
	 * entry.
	 */
	private static final String SETTING_KEY = "S_SPLIT_SCREEN";

	public String execute( UserContext userContext ) throws RequestException {
		String tmplate = null;
        String splitScreenSetting = userContext.request.getParameter( "SPLIT_SCREEN" );
		Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
		WebtopService ws = null;

		// update account/global value
		try {
			// first, read in current settings note
			StringBuffer settingsStr = new StringBuffer();

			// Null means the account has no settings note yet, so a new Note is built.
			Note settings = Account.readSettings( account.getAccountID() );
			if ( settings == null ) {
				// new settings!!
				settings = new Note();
				// For example, SPLIT_SCREEN=1 gives "S_SPLIT_SCREEN=1^"; if the parameter is
				// absent, StringBuffer appends the text "null".
				settingsStr.append(SETTING_KEY).append("=").append(splitScreenSetting).append("^");

			} // if
			else {
				String token = null;
				StringTokenizer tokenizer = new StringTokenizer( settings.getElementData(), "^" );
				boolean found = false;

				while ( tokenizer.hasMoreTokens() ) {
					token = tokenizer.nextToken();
					// For example, "A=1^S_SPLIT_SCREEN=0^" with new value 1 becomes
					// "A=1^S_SPLIT_SCREEN=1^".
					if ( token.indexOf(SETTING_KEY) != -1 ) {
						found = true;
						settingsStr.append(SETTING_KEY).append("=").append(splitScreenSetting);
					} // if
					else {
						settingsStr.append(token);
					} // else
					settingsStr.append("^");
				} // while

				// If no entry matched, the setting is appended at the end with its own '^'
				// terminator.
				if ( !found ) {
					settingsStr.append(SETTING_KEY).append("=").append(splitScreenSetting);
					settingsStr.append("^");
				} // if
			} // else

			// save the settings note
			Folder folder = Folder.readAccountFolder( account );

			settings.setAccountID( account.getAccountID() );
			settings.setFolderID( folder.getFolderID() );
			settings.setName( "GLOBAL" );
			settings.setElementType( null );
			// The size is the number of characters in the rebuilt settings string.
			settings.setElementSize( settingsStr.length() );
			settings.setElementDate( new Date() );
			settings.setElementData( settingsStr.toString() );
			settings.setSender( account.getUsername() );
			settings.setHasRead( true );
			settings.setHasAttachments( false );
			settings.setErrorMsg( null );

			// An element ID of -1 selects insert; any other ID updates the existing note.
			if ( settings.getElementID() == -1 ) {
				settings.insert( settingsStr.toString() );
			}
			else {
				settings.update( settingsStr.toString() );
			}

			// Drops this account's cached settings, keyed by its ID, before the session is
			// refilled from storage.
			CacheManager.remove( "account_settings", new Integer(account.getAccountID()) );

			// put the settings into the session object
			Authenticate.putSettingsInSession( userContext, account );

			ws = (WebtopService)WebtopServiceManager.services.get( "E" );
			// Only "1" shows the split-screen template; any other value shows the email service's
			// last or default folder.
			if ( splitScreenSetting != null && splitScreenSetting.equals("1") ) {
				tmplate = "/email/splitScreen.vm";
			} // if
			else {
				tmplate = FolderDetail.showFolder( userContext, ws );
			} // else

			userContext.context.put( "refreshFolders", "Y" );
		}
		catch ( Exception e ) {
			// This exception covers both storage failures and missing session data.
			throw new RequestException( "Error saving split screen setting to database: " + e.toString() );
		} // catch


		return tmplate;
	}
}
