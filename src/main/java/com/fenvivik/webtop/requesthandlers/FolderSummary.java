/*
 * Loads the folder named by FOLDER_NAME for the logged-in account and renders /folderSummary.vm
 * with it. For the non-editable Contacts folder it also adds contact statistics across the whole
 * account. A failure here is only logged, so the method then returns a null template instead of
 * throwing.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

/**
* <pre>
* 
* Shows the summary of the named folder.
* </pre>
*/
public class FolderSummary extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate=null;
		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");
		
		String folderName = userContext.request.getParameter("FOLDER_NAME");
		
		try {
			Folder folder=null;
			
			// A missing name or folder leaves null here. The getFolderType call below then throws
			// NullPointerException, which ends in the logging catch and a null return.
			folder=Folder.readFolderByName(thisAccount.getAccountID(), folderName);

			WebtopService service=(WebtopService)WebtopServiceManager.services.get(folder.getFolderType());
			userContext.context.put("folder", folder);
			// contacts are filed in the letter folders: the top folder counts them all
			if (folder.getName().equals("Contacts") && !folder.getEditable()) {
				userContext.context.put("folderStats", Contact.readAllStats(thisAccount.getAccountID()));
			}
			tmplate="/folderSummary.vm";
		}
		catch(Exception e) {
			String err="Exception in FolderSummary: "+e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}

		return tmplate;
	}
}
