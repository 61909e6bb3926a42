/*
 * Handles the email options page and the actions posted from it. OPTION_ACTION selects one of
 * three actions: UPDATE of the primary account, an mbox IMPORT that streams progress to the
 * browser while a background thread works, or an EXPORT of one folder as a plain, zip or gzip
 * download. After any action the accounts, filters and folder list are put in the context for
 * options.vm. The import and export helpers write straight to the response, and the small writing
 * helpers each end by calling flushBuffer.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.filters.MailFilter;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.servlets.Webtop;
import com.fenvivik.webtop.utility.MboxImporterThread;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 *	Displays the email account options page
 *  Lists the user's email accounts and mail filters.
 *  The primary account can be specified, and folders can be imported
 *  from mbox files or exported.
 *  
 */
public class EmailOptions extends TopRequestHandler implements ContextRequestHandler 
{
	public EmailOptions()
	{	;	}
	
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		String action = userContext.request.getParameter("OPTION_ACTION");
		// When no form parameter is sent, an action stored as a request attribute is used.
		if (action == null) { action = (String)userContext.request.getAttribute("OPTION_ACTION"); }
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		
		try
		{
			if (action != null)
			{
				if (action.equals("UPDATE"))
				{
					// PRIMARY_ACCOUNT must be a number; otherwise the exception is logged and null
					// is returned as the template name.
					int primaryID = Integer.parseInt(userContext.request.getParameter("PRIMARY_ACCOUNT"));
					EmailAccount.updatePrimaryAccount(primaryID,account.getAccountID());
				}
				else if (action.equals("IMPORT"))
				{
					runMboxImport(userContext, account);
				}
                else if (action.equals("EXPORT"))
                {
                    exportFolder(userContext, account);
                }
			}
			userContext.context.put("accounts", EmailAccount.readAll(account.getAccountID()));
			userContext.context.put("filters", MailFilter.readAll(account.getAccountID()));
			userContext.context.put("folderList", AddEditFilter.getFolderList(account));
			tmplate = "/email/options.vm";
		}
		catch (Exception e)
		{
			String err = "Exception in EmailOptions: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		
		return tmplate;
	}

    /**
     * Streams one folder to the response as a download: "Z" wraps it in a zip with one entry named
     * after the folder plus ".txt", "G" gzips it, and anything else sends plain text; for example,
     * a folder named Inbox with "Z" arrives as Inbox.zip holding Inbox.txt.
     */
    private void exportFolder(UserContext userContext, Account acct) throws Exception
    {
        PrintWriter writer = null;
        try
        {
            int folderID = Integer.parseInt(userContext.request.getParameter("EXP_FOLDER_ID"));
            // A missing EXP_TYP makes equals throw below, which the catch logs, so nothing is
            // sent.
            String outputType = userContext.request.getParameter("EXP_TYP");
            Folder folder = Folder.read(folderID);
            String filename = folder.getName();
            // The content type, header and stream are set before any bytes are written, since
            // servlet headers cannot change once output is committed.
            OutputStream out = null;
            if (outputType.equals("Z"))
            {
                filename += ".zip";
                userContext.response.setContentType("application/zip");
                out = new ZipOutputStream(userContext.response.getOutputStream());
                ((ZipOutputStream) out).putNextEntry(new ZipEntry(folder.getName() + ".txt"));
            }
            else if (outputType.equals("G"))
            {
                filename += ".gz";
                userContext.response.setContentType("application/gzip");
                out = new GZIPOutputStream(userContext.response.getOutputStream());
            }
            else
            {
                userContext.response.setContentType("text/plain");
                out = userContext.response.getOutputStream();                
            }

            userContext.response.setHeader("Content-Disposition","attachment; filename=\"" + filename + "\"");            
            writer = new PrintWriter(out);
            // The account ID is passed along with the folder ID; the folder record itself is read
            // only for its name.
            Email.exportFolder(writer, folderID, acct.getAccountID());            
        }
        catch (Exception e)
        {
            String err = "Exception in EmailOptions export: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        finally
        {
            // Closing the writer also closes the wrapped stream, which writes the zip or gzip
            // trailer; without it the archive would be incomplete.
            if (writer != null)
            {
                writer.flush();
                writer.close();
            }
        }
    }
    
	/** 
	 * Does an mbox import in a separate thread, monitoring its progress by
	 * posting a "please wait" form to the user.  When finished,
	 * send a redirect.
	 * 
	 * @param userContext
	 * @param account
	 * @throws Exception
	 */
	private void runMboxImport(UserContext userContext, Account account) throws Exception
	{
		// One response writer carries the wait page, the progress scripts and the final redirect,
		// all in a single streamed response.
		PrintWriter pw = userContext.response.getWriter();
		userContext.response.setContentType("text/html");
		sendPleaseWaitPage(pw);
		MboxImporterThread importThread = new MboxImporterThread(userContext.request, account);
		importThread.start();
		// Polls every 250 ms until the thread reports done, sending the current processed count
		// each time; the request thread stays here for the whole import.
		while (!importThread.isDone())
		{
			Thread.sleep(250);  
			updateMessagesProcessed(pw, importThread.getNumProcessed());
		}
		sendRedirectToOptions(pw);
	}
	
	private void updateMessagesProcessed(PrintWriter pw, int numProcessed)
	{
		pw.println("<script language=\"javascript\">");
		// The script expects the wait page to hold a form named frm with a NUM_MSGS field.
		pw.println("  document.frm.NUM_MSGS.value = \"" + numProcessed + "\";");
		pw.println("</script>");
		flushBuffer(pw);
	}
	
	private void sendRedirectToOptions(PrintWriter pw)
	{
		pw.println("<script language=\"javascript\">");
		// The redirect is done by script because part of the response has already been sent.
		pw.println("  document.location.href = \"/servlet/Webtop?PG=EMAIL_OPTIONS\";");
		pw.println("</script>");
		flushBuffer(pw);
	}
	
	private void sendPleaseWaitPage(PrintWriter pw) throws Exception
	{
		// The wait page is merged with an empty context, so it can show no per-user values.
		Template tmplate = Webtop.velocity.getTemplate("/email/importPleaseWait.vm");
		StringWriter writer = new StringWriter();
		tmplate.merge(new VelocityContext(), writer);
		writer.flush();
		writer.close();
		pw.println(writer.toString());
		flushBuffer(pw);
	}
	
	private void flushBuffer(PrintWriter pw)
	{
		// Forty HTML comment lines, invisible on the page, are written before each flush to add
		// bulk to every chunk sent.
		for (int i=0; i<40; i++)
		{ pw.println("<!--------------------------------  flush the buffer ---------------------------------->"); }
		pw.flush();
	}

}
