/*
 * Checks every POP account of the logged-in user for new mail, files what arrives, and then shows
 * the email folder view. The account comes from the session and EmailAccount.readAll supplies its
 * POP accounts. Each account goes through CheckPOPMailThread.checkMail, and when messages come
 * back they go through a fresh CheckPOPMailAction. A database connection is held with auto-commit
 * off for the whole loop; it is then committed or rolled back, auto-commit is restored and the
 * connection is freed. The message total, error text and split-screen flag go into the context
 * before FolderDetail.showFolder renders the page.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskActionInterface;
import com.voightlib.service.tasks.TaskDefinition;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.ReceivedMessages;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;
import com.fenvivik.webtop.services.tasks.CheckPOPMailThread;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 *	reads all POP accounts for the current user and checks for new mail.
 *  The new messages are added to their respective folders.
 *  
 */
public class CheckEmail extends TopRequestHandler implements ContextRequestHandler 
{
	public CheckEmail()
	{	;	}
	
	/**
   	  Works like this:  loops through the pop accounts and checks each for new mail 
      via CheckPOPMailThread.checkMail().  If new mail exists, the received
      messages are processed right away by the CheckPOPMailAction taskaction.  
   */
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		Connection con = null;

		Account account = (Account) userContext.request.getSession().getAttribute("ACCOUNT");	
		TaskDefinition checkMail = (TaskDefinition)ServiceManager.taskManager.getTaskDefinitions().get("CheckPOPMail");
		checkMail.getActions();

		// Running total across all accounts; for example, accounts returning 3 and 0 new messages
		// give 3, which sets refreshFolders and shows "You have 3 new message(s)."
		int newMessages = 0;
		// Handed to every checkMail call, so error text from all accounts ends up in one string
		// for the popErrors context entry.
		StringBuffer errors = new StringBuffer();
		
		try
		{
			ArrayList emailAccts = EmailAccount.readAll(account.getAccountID());
			con = ServiceManager.DBConnManager.getConnection();
			ArrayList msgs = null;
			TaskActionInterface taskAction = null;

			// A null connection becomes an exception so the catch below handles it like any other
			// database failure.
			if (con == null) { throw new SQLException("Connection not available"); }
			con.setAutoCommit(false);
			if (emailAccts != null)
			{
				// An exception inside the loop leaves the remaining accounts unchecked, but the
				// count gathered so far is still reported to the user.
				for (int i=0; i<emailAccts.size(); i++)
				{
					EmailAccount acct = (EmailAccount) emailAccts.get(i);
  		    		ReceivedMessages received = CheckPOPMailThread.checkMail(acct, errors);
                    if (received != null)
                    {
                        newMessages += received.fileObjs.size();
                        (new CheckPOPMailAction()).runAction(received);
                    }
				}
			}
		
			con.commit();
		}
		catch (Exception e)
		{
			System.out.println("Exception caught in CheckEmail: " + e.toString());
			if (con != null)
			{
				// Rollback failures are ignored so the finally block still restores auto-commit
				// and hands the connection back.
				try { con.rollback(); } catch (SQLException f){;}
			}
		}
		finally
		{
			if (con != null)
			{
				try { con.setAutoCommit(true); } catch (SQLException e){;}
			}
			ServiceManager.DBConnManager.freeConnection(con);
		}
		
		if (newMessages > 0)
		{
			userContext.context.put("refreshFolders", "Y");
		}
		userContext.context.put("popMessage", "You have " + newMessages + " new message(s).");
		userContext.context.put("popErrors", errors.toString());

		String split = (String) userContext.session.getAttribute("S_SPLIT_SCREEN");
		// The split-screen layout is used when the request carries any SPLIT parameter or the
		// session setting S_SPLIT_SCREEN is "1".
		if (userContext.request.getParameter("SPLIT") != null || (split != null && split.equals("1")))
		{
			userContext.context.put("SPLIT", "1");
		}
		try
		{
			// The email service is looked up under code "E"; on a SQLException the error is logged
			// and null is returned as the template name.
			WebtopService ws = (WebtopService) WebtopServiceManager.services.get("E"); // email service
			tmplate = FolderDetail.showFolder(userContext, ws);
		}
		catch (SQLException e)
		{
			String err = "Exception in CheckEmail: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		
		return tmplate;
	}

}
