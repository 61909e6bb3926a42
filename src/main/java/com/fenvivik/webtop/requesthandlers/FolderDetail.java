/*
 * Renders a folder listing for any service. execute resolves the folder from FOLDER_NAME or
 * FOLDER_ID, restores or records per-type session state, and calls the six-argument showFolder,
 * which reads one page of elements into the Velocity context. The two-argument showFolder, used by
 * EmailSplitScreen and EmptyTrash, rebuilds that state from the session alone, falling back to the
 * service's default folder and sort. Session keys join a type or folder ID with a suffix: type "E"
 * gives "E_LAST_FOLDER" and "E-SORT_FIELD", and folder 12 gives "12-LAST_PAGE".
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.PagingData;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.velocity.VelocityContext;

public class FolderDetail extends TopRequestHandler implements ContextRequestHandler {
	/**
	 * Shared with EmailSearch.showFolder as the page size when the session holds no
	 * S_ROWS_TO_DISPLAY.
	 */
	public static final int DEFAULT_ROWS_TO_DISPLAY = 50;

	public String execute( UserContext userContext ) throws RequestException {
		String tmplate = null;

		Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );

		// timezone
		userContext.context.put( "timezone", userContext.session.getAttribute("timezone") );

		// first login
		if ( userContext.session.getAttribute("FIRST_LOGIN") != null ) {
			// The attribute is removed at once, so the first-login flag reaches only one page.
			userContext.context.put( "firstLogin", "Y" );
			userContext.session.removeAttribute( "FIRST_LOGIN" );
		}

		int rowsToDisplay = DEFAULT_ROWS_TO_DISPLAY;
		String rowsToDisplayStr = (String)userContext.session.getAttribute( "S_ROWS_TO_DISPLAY" );
		if ( rowsToDisplayStr != null ) {
			rowsToDisplay = Integer.parseInt( rowsToDisplayStr );
		}

		String folderID = userContext.request.getParameter( "FOLDER_ID" );
		String folderName = userContext.request.getParameter( "FOLDER_NAME" );

		PagingData pg = new PagingData();
		pg.setDisplayNumRows( rowsToDisplay );

		if ( userContext.request.getParameter("DISPLAY_ROWS") != null ) {
			// A DISPLAY_ROWS request value overrides the session and default sizes for this
			// request only.
			pg.setDisplayNumRows( Integer.parseInt(userContext.request.getParameter("DISPLAY_ROWS")) );
		}

		try {
			// undeliverable bounce?
			if ( userContext.request.getParameter("BOUNCE") != null ) {
				// Bounce notices are sent before the folder is read, so the listing that follows
				// reflects them.
				processUndeliverableBounce( userContext );
			}

			// get the folder
			Folder folder = null;
			if ( folderName != null ) {
				// A lookup by name is already limited to the session account's folders.
				folder = Folder.readFolderByName( account.getAccountID(), folderName );
			}
			else {
				// If neither parameter is given, parseInt(null) throws NumberFormatException, and
				// the catch below turns it into a null template.
				folder = Folder.read( Integer.parseInt(folderID) );
				if ( folder.getAccountID() != account.getAccountID() ) {
					// This exception is caught by the same block below, logged, and leaves the
					// template null.
					throw new RequestException( "Folder " + folderID + " does not belong to the account" );
				}
			}

			if ( userContext.request.getParameter("LAST_FOLDER") != null ) {
				// use the last folder viewed for this folder type, if one was saved
				Folder f = (Folder)userContext.session.getAttribute( folder.getFolderType()+"_LAST_FOLDER" );
				// With LAST_FOLDER, a folder saved for this type replaces the requested one;
				// otherwise the requested folder is saved.
				if ( f != null ) {
					folder = f;
				}
				else {
					// remember this folder as the last one viewed
					userContext.session.setAttribute( folder.getFolderType()+"_LAST_FOLDER", folder );
				}
			}
			else {
				// A normal request always records the shown folder as the last one for its type.
				userContext.session.setAttribute( folder.getFolderType()+"_LAST_FOLDER", folder );
			}

			// the top-level email folder shows the account status page
			if ( folder.getName().equals("Email") && !folder.getEditable() ) {
				userContext.session.removeAttribute( folder.getFolderType()+"_LAST_FOLDER" ); // not a listing: later showFolder calls use the Inbox
				// The account status page lists every email account of the user instead of
				// elements.
				userContext.context.put( "accounts", EmailAccount.readAll(account.getAccountID()) );
				tmplate = "/email/accountStatus.vm";
			} // if
			else {
				// sort direction
				String sortDir = userContext.request.getParameter( "SORT_DIRECTION" );
				if ( sortDir != null ) {
					// A request value is saved per folder type, so it persists for later requests
					// of that type.
					userContext.session.setAttribute( folder.getFolderType()+"-SORT_DIRECTION", sortDir );
				}
				else {
					sortDir = (String)userContext.session.getAttribute( folder.getFolderType()+"-SORT_DIRECTION" );
				}

				// sort by
				String thisSortBy = userContext.request.getParameter( "SORT_FIELD" );
				if ( thisSortBy != null ) {
					userContext.session.setAttribute( folder.getFolderType()+"-SORT_FIELD", thisSortBy );
				}
				else {
					thisSortBy = (String)userContext.session.getAttribute( folder.getFolderType()+"-SORT_FIELD" );
				}

				WebtopService webtopService = (WebtopService)WebtopServiceManager.services.get( folder.getFolderType() );
				if ( thisSortBy == null ) {
					// Service defaults fill in whatever neither the request nor the session
					// supplied.
					thisSortBy = webtopService.getDefaultSortField();
				}
				if ( sortDir == null ) {
					sortDir = webtopService.getDefaultSortDirection();
				}

				// save the last service used in the user session
				userContext.session.setAttribute( "LAST_SERVICE_CODE", webtopService.getCodeDesignation() );

				// set current page if applicable
				pg.setCurrentPage( 1 );
				if ( userContext.request.getParameter("DISPLAY_PAGE") != null ) {
					// An explicit page is remembered per folder ID, so returning to the folder
					// reopens that page.
					pg.setCurrentPage( Integer.parseInt(userContext.request.getParameter("DISPLAY_PAGE")) );

					// save the current page in the session for next access of this folder
					userContext.session.setAttribute( folder.getFolderID()+"-LAST_PAGE", new Integer(pg.getCurrentPage()) );
				}
				else {
					// check for a saved page
					Integer lastPage = (Integer)userContext.session.getAttribute( folder.getFolderID()+"-LAST_PAGE" );
					if ( lastPage != null ) {
						// Without DISPLAY_PAGE, the saved page for this folder is used, or 1 if
						// none was saved.
						pg.setCurrentPage( lastPage.intValue() );
					}
				}

				// split screen?
				String split = (String)userContext.session.getAttribute( "S_SPLIT_SCREEN" );
				// Any SPLIT request value turns split mode on, as does a session value of "1".
				if ( userContext.request.getParameter("SPLIT") != null || (split != null && split.equals("1")) ) {
					userContext.context.put( "SPLIT", "1" );
				}

				// reading email preview pane?
				String showPreview = userContext.request.getParameter( "SHOW_PREVIEW" );
				// The preview pane is only turned on when SHOW_PREVIEW is exactly "1".
				if ( showPreview != null && showPreview.equals("1") ) {
					userContext.context.put( "SHOW_PREVIEW", "1" );
				}

				// show
				tmplate = showFolder( folder, pg, webtopService, userContext.context, sortDir, thisSortBy.toUpperCase() );
			} // else
		}
		catch ( Exception e ) {
			// Every failure, including the ownership check, is logged here, and the method returns
			// null.
			StringBuffer err = new StringBuffer();
			err.append( "Exception in FolderDetail: " ).append( e.toString() );
			ServiceManager.errorLog.log( err.toString() );
			System.out.println( err.toString() );
		}

		return tmplate;
	}

	/**
	 * Reads each element ID from the request and sends an undeliverable notice only for emails
	 * owned by the session account.
	 */
	public static void processUndeliverableBounce( UserContext userContext ) throws Exception {
		String id = userContext.request.getParameter( "ELEMENT_ID" );
		String[] ids = userContext.request.getParameterValues( "ELEMENT_ID" );
		Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
		Email email = null;

		if ( ids != null ) {
			for ( int i = 0; i < ids.length; i++ ) {
				email = new Email();
				email.setElementID( Integer.parseInt(ids[i]) );
				email.read();

				// Emails of other accounts are skipped silently.
				if ( email != null && email.getAccountID() == account.getAccountID() ) {
					ReadEmail.sendUndeliverableEmail( email, userContext.context );
				}

				email = null;
			} // for i
		} // if ids
		else if ( id != null ) {
			email = new Email();
			email.setElementID( Integer.parseInt(id) );
			email.read();

			if ( email != null && email.getAccountID() == account.getAccountID() ) {
				ReadEmail.sendUndeliverableEmail( email, userContext.context );
			}
		} // if id

	} // processUndeliverableBounce

	public static String showFolder( UserContext userContext, WebtopService ws ) throws SQLException {
		String sortDir = null;
		String thisSortBy = null;

		// The last folder is looked up using the service's code designation as the key prefix.
		Folder f = (Folder)userContext.session.getAttribute( ws.getCodeDesignation()+"_LAST_FOLDER" );
		userContext.session.setAttribute( "LAST_SERVICE_CODE", ws.getCodeDesignation() );
		// With no remembered folder, the service's default folder and default sort are used and
		// the sort is stored in the session.
		if ( f == null ) {
			Account acct = (Account)userContext.session.getAttribute( "ACCOUNT" );
			f = Folder.readFolderByName( acct.getAccountID(), ws.getDefaultFolder() );
			sortDir = ws.getDefaultSortDirection();
			thisSortBy = ws.getDefaultSortField();
			userContext.session.setAttribute( f.getFolderType()+"-SORT_DIRECTION", sortDir );
			userContext.session.setAttribute( f.getFolderType()+"-SORT_FIELD", thisSortBy );
		}
		else {
			// With a remembered folder, the sort is taken from the session values for that
			// folder's type.
			sortDir = (String)userContext.session.getAttribute( f.getFolderType()+"-SORT_DIRECTION" );
			thisSortBy = (String)userContext.session.getAttribute( f.getFolderType()+"-SORT_FIELD" );
		}

		PagingData pg = new PagingData();
		// This starts from 50 or the session size; request DISPLAY_ROWS is not consulted here.
		pg.setDisplayNumRows( DEFAULT_ROWS_TO_DISPLAY );
		String rowsToDisplayStr = (String)userContext.session.getAttribute( "S_ROWS_TO_DISPLAY" );
		if ( rowsToDisplayStr != null ) {
			pg.setDisplayNumRows( Integer.parseInt(rowsToDisplayStr) );
		}
		pg.setCurrentPage( 1 );
		// The saved page for this folder is restored, or 1 is used if none was saved.
		Integer lastPage = (Integer)userContext.session.getAttribute( f.getFolderID()+"-LAST_PAGE" );
		if ( lastPage != null ) {
			pg.setCurrentPage( lastPage.intValue() );
		}

		userContext.context.put( "dateFormatter", new DateFormatter() );
		userContext.context.put( "timezone", userContext.session.getAttribute("timezone") );

		return showFolder( f, pg, ws, userContext.context, sortDir, thisSortBy.toUpperCase() );
	}

	// shows the given folder with its elements and subfolders
	public static String showFolder( Folder f, PagingData pg, WebtopService ws, VelocityContext context, String sortDir, String thisSortBy )
	throws SQLException {
		// The service's element type performs the read, so one method serves every service.
		Element element = ws.getServiceElement();
		ArrayList elements = null;

		// contacts full view reads all contacts of the account
		if ( f.getName().equals("Contacts") && !f.getEditable() ) {
			elements = Contact.readAll( f.getAccountID(), pg, thisSortBy.toUpperCase(), sortDir );
			context.put( "folderStats", Contact.readAllStats(f.getAccountID()) );
		} // if contacts full view
		else {
			elements = element.readByFolderID( f.getFolderID(), pg, thisSortBy.toUpperCase(), sortDir, false );
		} // else

		// set folder and velocity values
		context.put( "folder", f );
		// The date formatter and paging object are put into the context for the service's
		// template.
		context.put( "dateFormatter", new DateFormatter() );

		// show results
		context.put( "elements", elements );

		// pagination
		context.put( "pagingData", pg );

		// current sort direction and column
		context.put( "thisSortBy", thisSortBy );
		// The upper-cased sort field and the sort direction are passed on so the template can show
		// the current sort.
		context.put( "sortDir", sortDir );

		// subfolders
		context.put( "subfolders", Folder.readChildren(f.getFolderID()) );

		// The template name comes from the service, so each service renders its own folder view.
		return ws.getFolderDetailTemplate();
	} // showFolder
}
