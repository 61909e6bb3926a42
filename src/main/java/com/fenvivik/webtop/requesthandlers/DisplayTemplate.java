package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.utility.Constants;

import java.util.Enumeration;

/**
 *	Display a template.
 *  The query string parameters are copied into the context;
 *  a parameter named TEMPLATE contains the name of the template to display.
 *  (Intended) Use:  a template or javascript wishes to populate a frame with the velocity engine.
 *  
 */
public class DisplayTemplate extends TopRequestHandler implements ContextRequestHandler 
{
	public DisplayTemplate()
	{   ;   }
    
	public String execute(UserContext userContext) throws RequestException
	{
        userContext.context.put("props", ServiceManager.props);
        userContext.context.put("session", userContext.session);
        
        String name = (String) userContext.session.getAttribute("S_FOLDER_FRAME_WIDTH");
        if (name == null) 
        { userContext.context.put("folderFrameSize", new Integer(Constants.defaultFolderFrameSize)); }
        else
        { userContext.context.put("folderFrameSize", new Integer(Integer.parseInt(name))); }
        
        Enumeration params = userContext.request.getParameterNames();
        while (params.hasMoreElements())
        {
          name = (String) params.nextElement();
          userContext.context.put(name, userContext.request.getParameter(name));
        }
        
        return userContext.request.getParameter("TEMPLATE");
	}
	
}
