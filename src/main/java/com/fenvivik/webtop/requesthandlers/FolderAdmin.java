/*
 * Carries out the ADD, RENAME or DELETE folder action named in the ACTION parameter, with folder
 * IDs taken from NODE parameters. Whatever happens, it then renders the folder list through a new
 * ViewFolders handler. Every action checks that the folder or parent belongs to the session
 * account, and rename and delete also require an editable folder. Deletion goes depth first:
 * children before parents, and each folder's TopElement and Email rows before the folder row.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.TopElement;
import com.fenvivik.webtop.people.Account;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class FolderAdmin extends TopRequestHandler implements ContextRequestHandler {
	// performs folder maintenance functions
	public String execute( UserContext userContext ) throws RequestException {
		String tmplate = null;

		String action = userContext.request.getParameter( "ACTION" );
		String folderName = userContext.request.getParameter( "FOLDER_NAME" );
		Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );

		try {
			if ( action.equals("ADD") ) {
				addNewFolder( folderName, account, userContext.request );
			}
			else if ( action.equals("RENAME") ) {
				renameFolder( folderName, userContext.request );
			}
			else if ( action.equals("DELETE") ) {
				deleteFolders( userContext.request );
			}
		}
		catch ( Exception e ) {
			StringBuffer err = new StringBuffer();
			err.append( "Exception in FolderAdmin: " ).append( e.toString() );
			ServiceManager.errorLog.log( err.toString() );
			System.out.println( err.toString() );
		}

		// Runs even after a caught failure, so the user always lands on the folder list.
		return new ViewFolders().execute( userContext );
	}

	// creates a new folder with the given name under each selected parent
	private void addNewFolder( String folderName, Account account, HttpServletRequest req )
	throws SQLException {
		// NODE may repeat, so one name can create a folder under several parents at once.
		String[] parents = req.getParameterValues( "NODE" );
		Folder parent = null;

		// One Folder object is reused, with its parent ID and type overwritten before each insert.
		Folder folder = new Folder();
		folder.setAccountID( account.getAccountID() );
		folder.setName( folderName );
		folder.setEditable( true );
		folder.setSequence( 0 );

		for ( int i = 0; i < parents.length; i++ ) {
			parent = Folder.read( Integer.parseInt(parents[i]) );
			// A parent owned by another account is skipped rather than rejected.
			if ( parent.getAccountID() != account.getAccountID() ) {
				continue;
			}
			folder.setParentID( parent.getFolderID() );
			// The new folder takes its parent's type, so it stays under the same service.
			folder.setFolderType( parent.getFolderType() );
			folder.insert();
		} // for i
	}

	// renames a folder
	private void renameFolder( String folderName, HttpServletRequest req )
	throws SQLException {
		// Rename reads a single NODE value; a folder that is not editable or owned by someone else
		// is left unchanged without an error.
		Folder folder = Folder.read( Integer.parseInt(req.getParameter("NODE")) );

		if ( folder.getEditable() && belongsToSessionAccount(folder, req) ) {
			folder.setName( folderName );
			folder.update();
		} // if edit
	}

	// deletes one or more folders, and all of their children
	private void deleteFolders( HttpServletRequest req )
	throws SQLException {
		String[] folders = req.getParameterValues( "NODE" );

		for ( int i = 0; i < folders.length; i++ ) {
			Folder folder = Folder.read( Integer.parseInt(folders[i]) );
			if ( folder.getEditable() && belongsToSessionAccount(folder, req) ) {
				// Children are read before anything is deleted, while the parent row still exists.
				ArrayList children = Folder.readChildren( folder.getFolderID() );

				// delete the child folders, then the folder's elements and the folder
				deleteChildren( children );
				TopElement.deleteByFolderID( folder.getFolderID() );
				Email.deleteByFolderID( folder.getFolderID() );
				Folder.delete( folder.getFolderID() );
			}
		} // for each folder

	}

	// whether the folder belongs to the account of the request's session
	private boolean belongsToSessionAccount( Folder folder, HttpServletRequest req ) {
		// Ownership is checked against the account in the request's session; a missing account
		// fails the check.
		Account account = (Account)req.getSession().getAttribute( "ACCOUNT" );
		return account != null && folder.getAccountID() == account.getAccountID();
	}

	// recursively deletes the child folders and their elements
	private void deleteChildren( ArrayList children ) throws SQLException {
		// A null or empty list ends the recursion.
		if ( children != null && children.size() > 0 ) {
			for ( int i = 0; i < children.size(); i++ ) {
				Folder child = (Folder)children.get( i );
				ArrayList moreChildren = Folder.readChildren( child.getFolderID() );
				// Recursion happens before the editable check, so editable descendants of a
				// non-editable child are still deleted.
				deleteChildren( moreChildren );

				if ( child.getEditable() ) {
					TopElement.deleteByFolderID( child.getFolderID() );
					Email.deleteByFolderID( child.getFolderID() );
					Folder.delete( child.getFolderID() );
				}
			} // for i
		} // if children
	} // deleteChildren

}
