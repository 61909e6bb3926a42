/*
 * Ends a user's webtop session. It drops the account's entry from WebtopUpdater.sessionInfo,
 * invalidates the HTTP session and redirects the browser to the configured serverURL.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.tasks.WebtopUpdater;

import java.io.IOException;

/**
* <pre>
*
* Clears from memory the session vars, invalidates the session, and redirects to the server URL
* </pre>
*/
public class Logout extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		// The account has to be read and its shared entry removed before invalidate, because
		// session attributes cannot be read afterwards.
		WebtopUpdater.sessionInfo.remove(new Integer(account.getAccountID()));
		userContext.session.invalidate();

		try {
			userContext.response.sendRedirect(ServiceManager.props.getProperty("serverURL"));
		} catch (IOException e) {
			throw new RequestException("Caught IOException in Logout.execute: "+e.toString());
		}

		// Returns null because the redirect already completes the response, so no template is
		// rendered.
		return null;
	}
}
