/*
 * Serves a request to show one stored file, either by writing its bytes straight to the response
 * or by handing it to a service that returns a template. When a SHARED_KEY is present, WebtopRPC
 * resolves it to a one-letter element code plus an ID, and an "E" code streams an email directly.
 * Otherwise the web file is read and, unless it was reached through a shared key, checked against
 * the session account. Its extension then picks the path: an EmailService, another service, or an
 * inline download. Any exception is logged and the method returns whatever template was set so
 * far.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.WebfilesFile;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.EmailService;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;
import com.fenvivik.webtop.servlets.WebtopRPC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class ViewFile extends TopRequestHandler implements ContextRequestHandler {
   public String execute( UserContext userContext ) throws RequestException {
      // Stays null on every branch that writes the file to the response itself; only the two
      // service branches set a template.
      String tmplate = null;

      // Get the ID of the element to be displayed.
      String elementID = userContext.request.getParameter( "ID" ); 
      String sharedKey = userContext.request.getParameter( "SHARED_KEY" );
      userContext.request.getParameter( "SHARED_PWORD" ); 

      try {
         if (sharedKey != null)
         {
            // a shared element's code stands for its element code ("E" or "W") and ID
            String shared = WebtopRPC.returnTheCodeValue( sharedKey );
            // The first character is the element code and the rest replaces the ID parameter; for
            // example "W42" leaves elementID "42" and falls through to the web-file path below.
            elementID = shared.substring( 1 );
            if (shared.startsWith( "E" ))
            {
               Email email = new Email();
               email.setElementID( Integer.parseInt( elementID ));
               email.streamElementData( userContext.response.getOutputStream() );
               // The email body has already been written to the response, so returning null skips
               // the web-file lookup entirely.
               return null;
            }
         }
         WebfilesFile wfile = null;
         wfile = new WebfilesFile();
         wfile.setElementID( Integer.parseInt( elementID ));
         wfile.read();
         Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
         // The ownership check applies only to direct requests; a file reached through a shared
         // key is shown to any session.
         if (sharedKey == null && wfile.getAccountID() != account.getAccountID())
            throw new RequestException( "File " + elementID + " does not belong to the account" );
           
         String file = wfile.getName();
         // Using the last dot means "report.final.pdf" yields the extension "pdf", and a name with
         // no dot takes the plain inline branch.
         int indx = file.lastIndexOf( '.' ); // Get the file name extension
         if (indx != -1)
         {
            String extension = file.substring( indx +1 );
            WebtopService service = WebtopServiceManager.findAHandler( extension );
            if (service instanceof EmailService)
            {
               // the message lives in the web file, not in the EMAIL table
               ByteArrayOutputStream data = new ByteArrayOutputStream();
               // The whole file is buffered in memory because the email handler reads it back from
               // an InputStream.
               streamElementData( wfile, data );
               tmplate = ((EmailService)service).emailAttachmentHandler( new ByteArrayInputStream( data.toByteArray() ), userContext.context );
            }
            else if (service != null)
            {
               // Passes the ID from the request or the shared key, which is the ID the file was
               // read by.
               tmplate = service.serviceElementHandler( Integer.parseInt( elementID ), userContext.context );
            }
            else
            {
               ElementType e = ElementType.getElementType( extension );
               
               // For an unrecognised extension no content type is set, and only the disposition
               // header is sent.
               if ( e.getElementTypeID() != ElementType.UNKNOWN_TYPE )
                  userContext.response.setContentType( e.getMimeType() );

               // Send the file inline to the browser.
               userContext.response.setHeader( "Content-Disposition", "inline; filename=\"" + wfile.getName() + "\"" );
               
               streamElementData( wfile, userContext.response.getOutputStream() );
            }   
         }
         else
         {
            // No extension: send the file inline to the browser.
            userContext.response.setHeader( "Content-Disposition", "inline; filename=\"" + wfile.getName() + "\"" );
            
            streamElementData( wfile, userContext.response.getOutputStream() );
         }
      }
      catch ( Exception e ) {
         // Exceptions include the ownership RequestException. They are written to the error log
         // and to standard output, and are not rethrown.
         String err = "Exception in ViewFile: "+ e.toString();
         ServiceManager.errorLog.log( err );
         System.out.println( err );
      }
      
      return tmplate;
   }
   
   
   /**
    * Delegates to the element so that every streaming path above goes through one method.
    */
   public void streamElementData( WebfilesFile w, OutputStream out ) throws Exception {
      w.streamElementData( out );
   }
}
