/*
 * Shows one reminder, given by the ID request parameter, in viewReminder.vm. The reminder is read,
 * checked against the session account, and then passed to the service registered under "R", which
 * fills the template context. The session timezone and an optional POPUP flag are added
 * afterwards. Any exception is logged and the same template is still returned.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Reminder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

public class ViewReminder extends TopRequestHandler implements ContextRequestHandler {
   public String execute( UserContext userContext ) throws RequestException {
      String tmplate = "/reminders/viewReminder.vm";
	  // The service is looked up before the try block, so a failure here is not caught by the
	  // handler below.
	  WebtopService service = (WebtopService)WebtopServiceManager.services.get( "R" );
      
      try {
    	 Reminder reminder = new Reminder();
    	 reminder.setElementID( Integer.parseInt( userContext.request.getParameter( "ID" ) ) );
    	 // read loads the record for the element ID set on the line above.
    	 reminder.read();
    	 Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
    	 if ( reminder.getAccountID() != account.getAccountID() )
    	    throw new RequestException( "Reminder " + reminder.getElementID() + " does not belong to the account" );
    	    	  
         // Runs only after the ownership check passes, so another account's reminder never reaches
         // the context.
         service.populateContext( reminder, userContext.context );
         
         userContext.context.put( "timezone", userContext.session.getAttribute( "timezone" ) );

         // Flag that the reminder is being viewed in a popup window.
         if (userContext.request.getParameter( "POPUP" ) != null)
           userContext.context.put( "POPUP", "Y" );
      }
      catch ( Exception e ) {
         String err = "Exception in ViewReminder: "+ e.toString();
         ServiceManager.errorLog.log( err );
         System.out.println( err );
      }
      
      return tmplate;
   }
}
