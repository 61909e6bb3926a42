package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.sql.SQLException;

/**
* <pre>
* 
* Displays home page for Webtop.  See /home.vm for details
*
* Uses:
*	"summaryView" -> "Y" if the startup service is S
*	"topFolder" -> root of this account's tree
*	"serviceTemplate" -> if startup service is not S, then we use this
*		to define which template to use for center home page
* </pre>
*/
public class Home extends TopRequestHandler implements ContextRequestHandler {
	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {

		String tmplate="/home.vm";
		WebtopService service;

		String startupService = (String) userContext.session.getAttribute("S_STARTUP_SERVICE");
		if(startupService==null)
			startupService="E";

		try {
			Account thisAccount = (Account) userContext.request.getSession().getAttribute("ACCOUNT");
			
			if(startupService.equals("S")) {
				userContext.context.put("summaryView","Y");
			} else {
				service=(WebtopService)WebtopServiceManager.services.get(startupService);
				Folder topFolder=Folder.readAccountFolder(thisAccount);
				userContext.context.put("topFolder", topFolder);
				userContext.context.put("serviceTemplate",service.getServiceHomeTemplate());
			}

		} catch(SQLException e) {
			throw new RequestException("SQL Error in Home: "+e.toString());
		}

		return tmplate;
	}
}
