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

import java.sql.Connection;

public class MoveElement extends TopRequestHandler implements ContextRequestHandler {

	/**
	 *  Constructor
	 */
	public MoveElement() {
	}
	
	/**
	 *  Moves one (or more) elements from one folder to another.<br>
	 */
	public String execute(UserContext userContext) throws RequestException {

		String tmplate = userContext.request.getParameter("TEMPLATE");
		
		Account account = (Account)userContext.request.getSession().getAttribute("ACCOUNT");
	    
	    WebtopService webtopService = null;

	    try {
	    	
	    	String[] ids = userContext.request.getParameterValues("ELEMENT_ID");
	    		    	
	    	if (ids == null) {
	    		ids = new String[1];
	    		ids[0] = userContext.request.getParameter("ELEMENT_ID");
	    	}

	    	if (ids != null) {
				String moveToTrash = userContext.request.getParameter("TRASH");
				
				Folder f = null;
				if (moveToTrash != null && moveToTrash.length() > 0) {
	
					f = Folder.readFolderByName(account.getAccountID(), "Trash");

					if (f == null) {
						throw(new Exception("Unable to retrieve trash folder by name!"));
					}
				}
				else {
					
					try {					
						f = Folder.read(Integer.parseInt(userContext.request.getParameter("FOLDER_ID")));
					
						if (f == null) {
							throw(new Exception("Unable to retrieve trash folder by FOLDER_ID!"));
						}
						if (f.getAccountID() != account.getAccountID()) {
							throw(new Exception("Folder " + f.getFolderID() + " does not belong to the account"));
						}
					}
					catch (NumberFormatException nfe) {
						throw(new Exception("Invalid FOLDER_ID parameter (FOLDER_ID = " +
											userContext.request.getParameter("FOLDER_ID") + " ?)"));
					}
				}
				
			    webtopService = (WebtopService)WebtopServiceManager.services.get(f.getFolderType());
				if (moveElements(ids, f, account, webtopService)) {
					// unread mail was moved so need to refresh folders on left side
					userContext.context.put("refreshFolders", "Y");
				}
			}
			else {
				String lastServiceCode = (String)userContext.session.getAttribute("LAST_SERVICE_CODE");
				webtopService = (WebtopService)WebtopServiceManager.services.get(lastServiceCode);
			}
		}
	    catch (Exception e) {
			ServiceManager.errorLog.log("Error in MoveElement: " + e.toString());
			// TODO: display to user!!!
			String lastServiceCode = (String)userContext.session.getAttribute("LAST_SERVICE_CODE");
			webtopService = (WebtopService)WebtopServiceManager.services.get(lastServiceCode);
			
		}
		
		/* bring up the folder we were just viewing */
		String split = (String) userContext.session.getAttribute("S_SPLIT_SCREEN");
		if (userContext.request.getParameter("SPLIT") != null || (split != null && split.equals("1"))){
			userContext.context.put("SPLIT", "1");
		}
		try {
			tmplate = FolderDetail.showFolder(userContext, webtopService);
		}
		catch (Exception e) {
			throw new RequestException("SQLException in MoveElement: " + e.toString());
		}
		
		return tmplate;
	}
	
    /**
     *  Moves a single element to the given folder.
     * 
     *  @param id The element ID.
     *  @param folder The destination folder of the element.
     *  @param account The account they are viewing.
     *  @param ws The service the element is from.
     *  @param con Database connection.
     *  @return true if an unread element was moved.
     *  @exception Exception
     */
    public static boolean moveElement(String id, Folder folder, Account account,
                                      WebtopService ws, Connection con) throws Exception  {
    	boolean movingUnread = false;
    	Element element = null;
    	element = ws.getServiceElement();
    	element.setElementID(Integer.parseInt(id));
    	element.read();
    	if (element.getAccountID() != account.getAccountID()) {
    		return movingUnread;
    	}
    	int formerFolderID = element.getFolderID();
    	element.setFolderID(folder.getFolderID());
    	element.summaryUpdate(con); 
    	if (!element.getHasRead()) {
    	    // if source and destination for the mail are the same, the unread count will be equal
    	    // -1 + 1 = 0, so no change.
    		UnreadMailCalculator.adjustCount(account, formerFolderID, -1);
    		UnreadMailCalculator.adjustCount(account, folder.getFolderID(), +1);
    		movingUnread = true;
    	}
    	return movingUnread;
    }
    
    /**
     *  Moves the given elements to the given folder.
     * 
     *  @param ids The id's of the elements.
     *  @param folder The destination folder.
     *  @param account The account they are viewing.
     *  @param ws The service the elements are from.
     *  @return true if an unread element was moved.
     *  @exception Exception
     */
    public static boolean moveElements(String[] ids, Folder folder, Account account,
                                       WebtopService ws) throws Exception {
    	boolean movingUnread= false;
    	if (ids == null) {
    		return movingUnread;
    	}
    	Element element = null;
    	int id;
    	int formerFolderID = 0;
    	
        for (int i = 0; i < ids.length; i++) {
            id = Integer.parseInt(ids[i]);
            element = ws.getServiceElement();
            element.setElementID(id);
            element.read();
            if (element.getAccountID() != account.getAccountID()) {
            	continue;
            }
            formerFolderID = element.getFolderID();
            element.setFolderID(folder.getFolderID());
			element.summaryUpdate(); 
        	if (!element.getHasRead()) {
        	    // if source and destination for the mail are the same, the unread count will be equal
        	    // -1 + 1 = 0, so no change.
        		UnreadMailCalculator.adjustCount(account, formerFolderID, -1);
        		UnreadMailCalculator.adjustCount(account, folder.getFolderID(), +1);
        		movingUnread = true;
        	}
        }
        return movingUnread;
    }    
}
