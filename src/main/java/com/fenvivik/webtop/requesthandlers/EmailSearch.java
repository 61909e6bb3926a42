/*
 * Handles an email search in one of four modes chosen by the RUN_SEARCH parameter. With no value
 * it fills and shows the search form; VIEW_RESULTS renders stored results inside a placeholder
 * folder; FRAME shows the split-screen template. Any other value runs a new search: it deletes the
 * account's EMAIL_SEARCH rows, writes a wait page straight to the response, and starts a
 * RunSearchThread, checking it every 250 ms. It then writes a script that sends the browser back
 * here with VIEW_RESULTS or FRAME, chosen by the S_SPLIT_SCREEN session value.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.PagingData;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.servlets.Webtop;
import com.fenvivik.webtop.utility.RunSearchThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class EmailSearch extends TopRequestHandler implements ContextRequestHandler {
	// executes a search and returns the results in a search folder, or
	// displays the search form
	public String execute( UserContext userContext ) throws RequestException {
		// This default is still returned if the catch below runs before the value is replaced, so
		// a failure in showFolder shows the search form again.
		String tmplate = "/email/searchForm.vm";

		Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
		String str = userContext.request.getParameter( "RUN_SEARCH" );
		// Read as a String; only the exact value "1" counts as split screen, both for the redirect
		// and in showFolder.
		String split = (String)userContext.session.getAttribute( "S_SPLIT_SCREEN" );

		try {
			if ( str != null ) {
				if ( str.equals("VIEW_RESULTS") ) {
					tmplate = showFolder( userContext, account, split );
				}
				else if ( str.equals("FRAME") ) {
					userContext.context.put( "searchPage", "Y" );
					tmplate = "/email/splitScreen.vm";
				}
				else {
					// clear old search results
					clearOldSearches( account.getAccountID() );

					// send back the "please wait..." page
					userContext.response.setContentType( "text/html" );
					// The writer is taken before the search thread starts, so the wait page is
					// sent and flushed while the search is still running.
					PrintWriter pw = userContext.response.getWriter();
					sendPleaseWaitPage( pw );

					// The thread receives the live request and the account, so it reads the search
					// fields itself.
					RunSearchThread searchThread = new RunSearchThread( userContext.request, account );
					searchThread.start();

					// loop to see if search is done
					while ( searchThread.isDone() == false ) {
						// The handler thread waits here until isDone reports true, checking four
						// times a second.
						Thread.sleep( 250 );
					}

					// For example, S_SPLIT_SCREEN "1" redirects to RUN_SEARCH=FRAME; null or "0"
					// redirects to RUN_SEARCH=VIEW_RESULTS.
					sendRedirectToResults( pw, (split != null && split.equals("1")) );

					// the response has already been written, so no template
					tmplate = null;
				}
			}
			else {
				// fill the initial search form
				userContext.context.put( "folderStr", AddEditFilter.getFolderList( account ) );
			}
		}
		catch ( Exception e ) {
			// The exception is logged and printed but not rethrown, so the caller still receives
			// whatever template name was set last.
			StringBuffer err = new StringBuffer();
			err.append( "Exception in EmailSearch: " ).append( e.toString() );
			ServiceManager.errorLog.log( err.toString() );
			System.out.println( err.toString() );
		}

		// Null tells the caller that the response was already written by this handler.
		return tmplate;
	}

	// sends a "please wait..." screen to the user
	private void sendPleaseWaitPage( PrintWriter pw ) throws Exception {
		// Rendered with an empty VelocityContext, so the wait template can use no values from this
		// request.
		Template tmplate = Webtop.velocity.getTemplate( "/email/searchPleaseWait.vm" );

		StringWriter writer = new StringWriter();
		VelocityContext context = new VelocityContext();
		tmplate.merge( context, writer );
		writer.flush();
		writer.close();

		// The page is merged into a string first and only then copied to the response.
		pw.println( writer.toString() );
		flushBuffer( pw );
	}

	// sends a redirect to the search results page
	private void sendRedirectToResults( PrintWriter pw, boolean splitScreen ) {
		// This script and the closing tags follow the wait page in the same response.
		pw.println( "<script language=\"javascript\">\n" );

		if ( splitScreen ) {
			// RUN_SEARCH=FRAME brings the browser back into the FRAME branch of execute.
			pw.println( "    document.location.href = '/servlet/Webtop?PG=EMAIL_SEARCH&RUN_SEARCH=FRAME';\n" );
		}
		else {
			pw.println( "    document.location.href = '/servlet/Webtop?PG=EMAIL_SEARCH&RUN_SEARCH=VIEW_RESULTS';\n" );
		}

		pw.println( "</script>\n" );
		pw.println( "</body></html>" );

		// Flushed so the script reaches the browser before execute returns.
		pw.flush();
	}

	// writes padding comments and flushes the output
	private void flushBuffer( PrintWriter pw ) {
		// Writes 40 lines of padding before flushing; they are HTML comments, so the browser does
		// not display them.
		for ( int x = 0; x < 40; x++ ) {
			pw.println( "<!--------------------------------  flush the buffer ---------------------------------->" );
		}
		pw.flush();
	}

	// show results of the search with a dummy search folder
	public static String showFolder( UserContext userContext, Account account, String split ) throws SQLException {
		// This is static and reads everything it needs from the arguments and session, so it can
		// render results without a running search.
		String tmplate = "/email/folderView.vm";

		// The placeholder folder is built in memory only and is never stored.
		Folder searchFolder = createSearchFolder( account );

		// paging data
		PagingData pg = new PagingData();
		// Row count precedence is request DISPLAY_ROWS, then session S_ROWS_TO_DISPLAY, then 50;
		// for example, session "25" with DISPLAY_ROWS=100 shows 100 rows.
		int rowsToDisplay = FolderDetail.DEFAULT_ROWS_TO_DISPLAY;
		String rowsToDisplayStr = (String)userContext.session.getAttribute( "S_ROWS_TO_DISPLAY" );
		if ( rowsToDisplayStr != null ) {
			// A non-numeric value makes parseInt throw NumberFormatException, which execute's
			// catch handles.
			rowsToDisplay = Integer.parseInt( rowsToDisplayStr );
		}
		pg.setDisplayNumRows( rowsToDisplay );
		if ( userContext.request.getParameter( "DISPLAY_ROWS" ) != null ) {
			pg.setDisplayNumRows( Integer.parseInt( userContext.request.getParameter("DISPLAY_ROWS") ) );
		}
		// Page 1 unless DISPLAY_PAGE is given; unlike FolderDetail.execute, no page is stored in
		// the session here.
		pg.setCurrentPage( 1 );
		if ( userContext.request.getParameter( "DISPLAY_PAGE" ) != null ) {
			pg.setCurrentPage( Integer.parseInt (userContext.request.getParameter("DISPLAY_PAGE")) );
		}

		// split screen?
		if ( userContext.request.getParameter("SPLIT") != null || (split != null && split.equals("1")) ) {
			userContext.context.put( "SPLIT", "1" );
		}

		// set folder and date formatter
		userContext.context.put( "folder", searchFolder );
		userContext.context.put( "dateFormatter", new DateFormatter() );

		// show results
		userContext.context.put( "elements", Email.readSearchResults(account, pg) );

		// pagination
		userContext.context.put( "pagingData", pg );

		// mark as search page
		userContext.context.put( "searchPage", "Y" );

		return tmplate;
	}

	// create a dummy folder for search results to be viewed in
	private static Folder createSearchFolder( Account account ) {
		// The fixed ID -999 is used for both folder and parent; the folder is read-only, not
		// editable, not shared, and of type "E".
		Folder f = new Folder();
		f.setFolderID( -999 );
		f.setParentID( -999 );
		f.setAccountID( account.getAccountID() );
		f.setName( "Search Results" );
		f.setEditable( false );
		f.setSequence( 0 );
		f.setFolderType( "E" );
		f.setShare( false );
		f.setSharePassword( null );
		f.setReadOnly( true );
		return f;
	}

	// deletes all previous search results for the account
	private void clearOldSearches( int accountID ) throws SQLException {
		Connection con = null;
		Statement stmt = null;

		try {
			// Failing to get a pooled connection is reported as an SQLException, like a failed
			// delete.
			if ( (con = ServiceManager.DBConnManager.getConnection()) == null ) {
				throw new SQLException( "Unable to get database connection!" );
			}

			stmt = con.createStatement();
			// Removes every stored result row of the account, so results from an earlier search
			// never mix with the new ones.
			stmt.executeUpdate( "delete from EMAIL_SEARCH where ACCOUNT_ID = " + accountID );
		}
		catch ( SQLException e ) {
			// The original SQLException text is appended to the new message.
			throw new SQLException( "SQLException in EmailSearch.clearOldSearches" + e.toString() );
		}
		finally {
			// The finally block closes the statement and hands the connection back on both success
			// and failure.
			if ( stmt != null ) {
				stmt.close();
			}
			ServiceManager.DBConnManager.freeConnection( con );
		}
	}

}
