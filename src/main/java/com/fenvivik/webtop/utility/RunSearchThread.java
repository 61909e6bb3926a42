/*
 * Runs an advanced email search for one account on a background thread. It reads subject, sender,
 * recipient, date range, attachment filter and folder IDs from the request parameters. Callers
 * poll isDone, which is volatile so that the change made in run is seen by the polling thread.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.people.Account;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class RunSearchThread extends Thread 
{
    private Account account = null;
	private HttpServletRequest req = null;
	private volatile boolean isDone = false;

	public RunSearchThread(HttpServletRequest r, Account a)
	{
		req = r;
        account = a;
	}
	public boolean isDone()
	{
		return isDone;
	}

	public void run()
	{
        String quickSearch = req.getParameter("QUICK_SEARCH");
        try
        {
            ArrayList folderIDs = parseFolderIDs(req);
            Email.runAdvancedSearch(account, req.getParameter("SUBJECT"), 
                req.getParameter("FROM"), req.getParameter("TO"), req.getParameter("txtStartDate"), 
                req.getParameter("txtEndDate"), req.getParameter("HAS_ATTACHMENTS"), 
                folderIDs);
        }
        catch (Exception e)
        {
            String err = "RunSearchThread.run(): An error occured running a search: "+
                e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        // Set after success or failure, so a poller does not wait forever when the search throws.
        isDone = true;
    }
    
    /**
     * Collects every FOLDERS value as a string, in request order. getParameter is only tried when
     * getParameterValues returns null, and an empty single value yields an empty list.
     */
    private ArrayList parseFolderIDs(HttpServletRequest req)
    {
        ArrayList folderIDs = new ArrayList();
        String str[] = req.getParameterValues("FOLDERS");
        if (str == null)
        {
            String s = req.getParameter("FOLDERS");
            if (s != null && s.length() > 0)
            {
                folderIDs.add(s);
            }
        }
        else
        {
            for (int i=0; i < str.length; i++)
            {
                folderIDs.add(str[i]);
            }
        }
        return (folderIDs);
    }

} // end of RunSearchThread()
