/*
 * Deletes the emails in one folder and then shows that folder again with a refreshed folder list.
 * By default the folder is the account's Trash; an ID parameter selects another folder. Deletion
 * happens only when the folder belongs to the session account, but the view, quota update and
 * unread reset run either way. Errors are logged and a null template is returned.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;
import com.fenvivik.webtop.services.tasks.UnreadMailCalculator;

public class EmptyTrash extends TopRequestHandler implements ContextRequestHandler {
	// empties the trash folder, and returns to the folder view
	public String execute( UserContext userContext ) throws RequestException {
		String tmplate = null;

		Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
		String ID = userContext.request.getParameter( "ID" );
		Folder folder = null;

		try {
			if ( ID == null ) {
				// no folder given, use the account's "Trash" folder
				folder = Folder.readFolderByName( account.getAccountID(), "Trash" );
			}
			else {
				// folder given by id
				folder = Folder.read( Integer.parseInt(ID) );
			}

			// delete all elements in that folder
			if ( folder.getAccountID() == account.getAccountID() ) {
				// Only Email rows are deleted here; the folder itself stays.
				Email.deleteByFolderID( folder.getFolderID() );
			}

			// show page
			WebtopService ws = (WebtopService)WebtopServiceManager.services.get( folder.getFolderType() );
			tmplate = FolderDetail.showFolder( userContext, ws );
			userContext.context.put( "refreshFolders", "Y" );

			// update quota
			Account.setQuotaValues( account );

			// reset unread count to 0
			UnreadMailCalculator.setCount( account, folder.getFolderID(), 0 );
		}
		catch ( Exception e ) {
			StringBuffer err = new StringBuffer();
			err.append( "Exception in EmptyTrash: " ).append( e.toString() );
			ServiceManager.errorLog.log( err.toString() );
			System.out.println( err.toString() );
		}

		return tmplate;
	}
}
