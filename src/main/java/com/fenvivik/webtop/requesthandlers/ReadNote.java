/*
 * Loads the note named by the ID request parameter, lets the service registered under "N" fill the
 * template context from it, and flags popup display when asked; failures are logged and the note
 * view template is still returned.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

/** 
  * Read a note.
  */
public class ReadNote extends TopRequestHandler implements ContextRequestHandler {

   /** 
    * Process the request.
    */
   public String execute(UserContext userContext) throws RequestException {

      String tmplate = "/notes/viewNote.vm";

      try {
			WebtopService nService = (WebtopService)WebtopServiceManager.services.get("N");

         // A missing or non-numeric ID throws NumberFormatException here, which the catch below
         // logs instead of passing on.
         int elementID = Integer.parseInt(userContext.request.getParameter("ID"));

         Note note = null;

         note = new Note();
  		   note.setElementID(elementID);
		   note.read();

		   // If no service is registered under "N", nService is null and this call throws, which
		   // is also logged.
		   nService.populateContext(note, userContext.context);

         if (userContext.request.getParameter("POPUP") != null)
             userContext.context.put("POPUP", "Y");
  
         }
      catch (Exception e) {
         String err = "Exception in ReadNote: " + e.toString();
         ServiceManager.errorLog.log(err);
         System.out.println(err);
      }
      return tmplate;
   } 

}
