/*
 * Renders the tab bar for a chat window. It lists every message thread of the Jabber user whose
 * profile owns the active THREAD_ID. The server URL and two delimiter strings are also passed to
 * /im/thread_tabs.vm for the template to use.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

/**
* <pre>
* 
* Used for displaying tabs of all active threads
* </pre>
*/
public class IMThreadTabs extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate = "/im/thread_tabs.vm";
		String activeThread=userContext.request.getParameter("THREAD_ID");

		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");
		ImProfile profile = thisAccount.getProfileByThreadID(activeThread);
		IMJabberUser jUser;
		// When no profile is mapped to the thread, the template is returned without threads or any
		// of the other values.
		if(profile!=null) {
			jUser=profile.getJabberUser();
			userContext.context.put("threads", jUser.getMessageThreads());
			userContext.context.put("threadID", activeThread);
			userContext.context.put("systemUrl", ServiceManager.props.getProperty("serverURL"));
			userContext.context.put("cmdDelimiter", "~%^%`");
			userContext.context.put("dataDelimiter", "@|}");
		}

		return tmplate;
	}

}
