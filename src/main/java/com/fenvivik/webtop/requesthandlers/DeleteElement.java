/*
 * Deletes one or more elements owned by the current user and then redisplays a folder. The service
 * is taken from the type of the folder in THIS_FOLDER_ID, or is "N" when none is given. That
 * service supplies both the element objects that are read and deleted and the folder view that is
 * shown. Each deleted unread element lowers its folder's unread count by one through
 * UnreadMailCalculator and makes the page refresh its folder list. The public static
 * deleteElements does the per-ID work for a list of IDs.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;
import com.fenvivik.webtop.services.tasks.UnreadMailCalculator;

import java.sql.SQLException;

/**
 *	Deletes one or more elements for the current user and redisplays the folder.
 */
public class DeleteElement extends TopRequestHandler implements ContextRequestHandler 
{
	public DeleteElement()
	{  ;   }
	
	public String execute(UserContext userContext) throws RequestException
	{
		// Starts as the TEMPLATE parameter but is replaced by showFolder's result before
		// returning.
		String tmplate = userContext.request.getParameter("TEMPLATE");
		Account account = (Account) userContext.session.getAttribute("ACCOUNT");	
		Folder f = null;
		boolean refreshFolders = false;
		WebtopService ws = null;

		try
		{
			String id = userContext.request.getParameter("ELEMENT_ID");
			String[] ids = userContext.request.getParameterValues("ELEMENT_ID");
			String thisFolderID = userContext.request.getParameter("THIS_FOLDER_ID");
			if (thisFolderID == null)
			{
				ws = (WebtopService) WebtopServiceManager.services.get("N");
			}
			else
			{
				f = Folder.read(Integer.parseInt(thisFolderID));
				ws = (WebtopService) WebtopServiceManager.services.get(f.getFolderType());
			}

			if (ids != null)
			{
				refreshFolders = deleteElements(ids, account, ws);
			}
			else if (id != null)
			{
				Element element = ws.getServiceElement();
				element.setElementID(Integer.parseInt(id));
				element.read();
				// The element is read first so its account, read flag and folder are known after
				// the delete; another account's element is refused with an exception, which the
				// catch below turns into a log entry and a fallback view.
				if (element.getAccountID() != account.getAccountID())
				{
					throw new RequestException("Element " + id + " does not belong to the account");
				}
				element.delete();
				if (!element.getHasRead())
				{
					UnreadMailCalculator.adjustCount(account,element.getFolderID(), -1);
					refreshFolders = true;
				}
			}
			else
			{
				// With no IDs at all nothing is deleted, and the folder shown belongs to the
				// service code the session used last, if any.
				String lastServiceCode = (String) userContext.session.getAttribute("LAST_SERVICE_CODE");
				if (lastServiceCode != null)
				{
					ws = (WebtopService) WebtopServiceManager.services.get(lastServiceCode);
				}
			}
		}
		catch (Exception e)
		{
			ServiceManager.errorLog.log("Error in deleteElement: " + e.toString());
			// Any failure falls back to the session's last service code, so a partly finished
			// batch still ends on a folder view.
			String lastServiceCode = (String) userContext.session.getAttribute("LAST_SERVICE_CODE");
			ws = (WebtopService) WebtopServiceManager.services.get(lastServiceCode);
		}

		if (refreshFolders) 
		{
			userContext.context.put("refreshFolders", "Y");
		}

		String split = (String) userContext.session.getAttribute("S_SPLIT_SCREEN");
		if (userContext.request.getParameter("SPLIT") != null || (split != null && split.equals("1")))
		{
			userContext.context.put("SPLIT", "1");
		}

		try
		{
			tmplate = FolderDetail.showFolder(userContext, ws);
		}
		catch (SQLException e)
		{
			throw new RequestException("SQLException in MoveElement: " + e.toString());
		}
		
		return tmplate;
	}

	/**
	 * deletes multiple elements.  If an unread count is affected, the caller can
	 * refresh the folders.
	 */
	public static boolean deleteElements(String[] ids, Account account, WebtopService ws) throws Exception
	{
		// Stays false unless an unread element is deleted; for example, IDs "5" (unread, own) and
		// "9" (another account's) delete 5, lower its folder's count by 1, skip 9 and return true.
		boolean deletingUnread = false;
		if (ids == null) { return deletingUnread; }
		int id;
		Element element = null;
		for (int i=0; i<ids.length; i++)
		{
			// A non-numeric ID throws here and stops the loop; elements already deleted stay
			// deleted.
			id = Integer.parseInt(ids[i]);
			element = ws.getServiceElement();
			element.setElementID(id);
			element.read();
			// Elements of other accounts are skipped silently rather than failing the whole batch.
			if (element.getAccountID() != account.getAccountID())
			{
				continue;
			}
			element.delete();
			if (!element.getHasRead())
			{
				UnreadMailCalculator.adjustCount(account, element.getFolderID(), -1);
				deletingUnread = true;
			}
		}
		return deletingUnread;
	}
	
}
