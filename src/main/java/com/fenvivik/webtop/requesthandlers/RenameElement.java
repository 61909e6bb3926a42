package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.services.WebtopService;

import java.sql.SQLException;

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
      WebtopService wtService = null;

      try {
         tmplate = FolderDetail.showFolder(userContext, wtService);
         }
      catch (SQLException e) {
         throw new RequestException ("SQL Error in RenameElement.execute(): " + e.toString());
         }

      return tmplate;
   } 
}
