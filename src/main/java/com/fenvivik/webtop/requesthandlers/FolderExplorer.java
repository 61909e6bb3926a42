/*
 * Builds the context for a service's folder explorer page. It finds the requested folder for the
 * logged-in account, loads its subfolders and the elements it holds, and returns the owning
 * service's explorer template. The folder's type selects the WebtopService from
 * WebtopServiceManager.services. That service supplies the element type used for reading and also
 * names the template. Any failure is logged and rethrown as a RequestException.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementGroup;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.util.ArrayList;

/**
* <pre>
* 
* Used for the generic folder explorer in each service
*
* Uses:
*	"folder" -> the folder we are viewing
*	"directories" -> an arraylist of subdirectories of this folder
*	"elements" -> an arraylist of elements in this folder
* </pre>
*/
public class FolderExplorer extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate=null;
		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");
		
		String folderID = userContext.request.getParameter("FOLDER_ID");
		String folderName = userContext.request.getParameter("FOLDER_NAME");
		
		try {
			Folder folder=null;
			
			// FOLDER_NAME takes precedence over FOLDER_ID. If both are missing, parseInt(null)
			// throws NumberFormatException, which the catch below turns into a RequestException.
			if(folderName!=null) {
				folder=Folder.readFolderByName(thisAccount.getAccountID(), folderName);
			} else {
				folder=Folder.read(Integer.parseInt(folderID));
			}

			// A folder owned by another account is refused just like a missing one, so a FOLDER_ID
			// that belongs to a different account is not shown.
			if(folder==null || folder.getAccountID()!=thisAccount.getAccountID()) {
				throw new RequestException("Folder "+folderID+" not found for this account");
			}

			WebtopService service=(WebtopService)WebtopServiceManager.services.get(folder.getFolderType());
			Element elem=service.getServiceElement();
			ArrayList elements=null;
			
			// The non-editable folder named Contacts lists every contact of the account, not only
			// those filed under its own folder ID. It also gives the template all element groups
			// of the account.
			if(folder.getName().equals("Contacts") && !folder.getEditable()) {
				elements=Contact.readAllExplorer(folder.getAccountID());
				userContext.context.put("allgroups", ElementGroup.readByAccountID(thisAccount.getAccountID()));
			} else {
				elements=elem.readByFolderIDExplorer(folder.getFolderID());
			}
			
			userContext.context.put("folder",folder);
			
			userContext.context.put("directories",Folder.readChildren(folder.getFolderID()));
			userContext.context.put("elements",elements);
			userContext.context.put("handler",userContext.request.getParameter("HANDLER"));

			tmplate=service.getFolderExplorerTemplate();
		}
		catch(Exception e) {
			String err="Exception in FolderExplorer: "+e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
			throw new RequestException(err);
		}

		return tmplate;
	}
}
