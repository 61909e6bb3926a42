/*
 * Renames one element of whichever service the session last used, then shows that element's folder
 * again. Any failure becomes a RequestException.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.TopElement;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

/** 
  * Rename an element
  */
public class RenameElement extends TopRequestHandler implements ContextRequestHandler {


   /** 
    * Process the request.
    */
   public String execute(UserContext userContext) throws RequestException {

      String tmplate = null;

      userContext.request.getSession();
      // This lookup is outside the try, but a null service only fails at getServiceElement below,
      // which gets wrapped.
      WebtopService wtService = (WebtopService)WebtopServiceManager.services.get(userContext.session.getAttribute("LAST_SERVICE_CODE"));

      try {
         TopElement element = (TopElement)wtService.getServiceElement();
         element.setElementID(Integer.parseInt(userContext.request.getParameter("ID")));
         // Reading first loads the stored fields, so summaryUpdate saves them unchanged with only
         // the name replaced.
         element.read();
         element.setName(userContext.request.getParameter("NAME"));
         element.summaryUpdate();
         tmplate = FolderDetail.showFolder(userContext, wtService);
         }
      catch (Exception e) {
         throw new RequestException ("SQL Error in RenameElement.execute(): " + e.toString());
         }

      return tmplate;
   } 
}
