package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.ElementAttachment;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.ReceivedMessages;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.ContactsService;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;
import com.fenvivik.webtop.services.tasks.UnreadMailCalculator;
import com.fenvivik.webtop.servlets.Webtop;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.UndeliverableEmailThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/** 
  * Read an email message.
  */
public class ReadEmail extends TopRequestHandler implements ContextRequestHandler {

   private static final int READ_BLOCK_SIZE = 5 * 1024;  // used to read emial

   private static byte[] onePixelGif = null;  // used to send GIF response to sender when HTML email is read

   // the markup an email may show: no scripts, event handlers or script links
   private static final Safelist EMAIL_HTML = Safelist.relaxed().addTags("font", "center", "hr")
      .addAttributes(":all", "style", "align", "valign", "bgcolor", "color", "face", "size", "border", "cellpadding", "cellspacing")
      .removeProtocols("img", "src", "http", "https");

   /** 
    * Process the request.
    */
   public String execute(UserContext userContext) throws RequestException {

      String tmplate = "/email/readMessage.vm";

      Account acct = (Account)userContext.session.getAttribute("ACCOUNT");
      String accountID = userContext.request.getParameter("AID");                    // This is an incoming request from an HTML email; send GIF file

      try {
			if (acct == null && accountID != null && accountID.length() > 0)                   // An account is not logged on - this must be a request from an HTML email
				sendGIFResponse (userContext.response);

         Email email = new Email();
         email.setElementID(Integer.parseInt(userContext.request.getParameter("ID")));
         email.read();

         if (accountID != null && accountID.length() > 0) {
         	EmailAccount emailAcct = EmailAccount.read(Integer.parseInt(accountID));
         	if (emailAcct != null && (acct == null || emailAcct.getAccountID() != acct.getAccountID()))
	            generateTrackingReport (userContext.request, email, emailAcct);
         }

			else if (acct == null || acct.getAccountID() != email.getAccountID()) {

			}

			else {
				// Save the result
				if (!email.getHasRead()) {
					email.setHasRead(true);
					email.summaryUpdate();
					UnreadMailCalculator.adjustCount(acct, email.getFolderID(), -1);
					userContext.context.put("refreshFolders", "Y");
				}

				boolean addContact = false;
				if (userContext.request.getParameter("ADD_CONTACT") != null)
					addContact = true;
				else if (userContext.request.getParameter("BOUNCE") != null) {
					sendUndeliverableEmail (email, userContext.context);
				}
	
				processMessage(userContext, email, acct, addContact);

				if (userContext.request.getParameter("SHOW_HEADERS") != null)
					userContext.context.put("showHeaders", "Y");

				if (userContext.request.getParameter("POPUP") != null)
					userContext.context.put("POPUP", "Y");

				if (userContext.request.getParameter("SPLIT") != null)
					userContext.context.put("SPLIT", "Y");

				userContext.context.put("folder", Folder.read(email.getFolderID()));
				}
      }
      catch (Exception e) {
         String err = "Exception in ReadEmail: " + e.toString();
         ServiceManager.errorLog.log(err);
         System.out.println(err);
      }
      return tmplate;
   } 


   private void sendGIFResponse (HttpServletResponse res) throws Exception
   {
      res.setContentType("image/gif");
      ServletOutputStream servletOut = res.getOutputStream();

		if (onePixelGif == null) {
		   FileInputStream inStream = new FileInputStream(Constants.transparentPixel);
		   onePixelGif = new byte[80];
		   inStream.read(onePixelGif, 0, 70);
		   inStream.close();
		   }

      servletOut.write(onePixelGif);
      servletOut.flush();
      servletOut.close();
   }


   public static void sendUndeliverableEmail (Email email, VelocityContext context) throws Exception {
      UndeliverableEmailThread undeliverable = new UndeliverableEmailThread(email);
      undeliverable.start();
      context.put("popMessage", "An undeliverable email response was sent back to the sender.");
   }



   /**
     * Get the contents of the message for display in the web browser.
     */
   private void processMessage(UserContext userContext, Email email, Account acct, boolean addContact) throws Exception {
 
        MimeMessage msg = Email.createMimeMessage(email.getElementID()); 

        StringBuffer textMessage = new StringBuffer();
        StringBuffer htmlMessage = new StringBuffer();
        ArrayList attachments = new ArrayList();         // list of ElementAttachments
		  ArrayList inlineAttachments = new ArrayList();   // list of ElementAttachments

        processMimeMessage (msg, textMessage, htmlMessage, attachments, inlineAttachments);

    // Add the sender to the contact database if requested
	    Address from[] = msg.getFrom();
	    InternetAddress inetAddr = from == null ? new InternetAddress() : new InternetAddress(from[0].toString());    // a mail may have no From
    	if (addContact) {
			String fileFolder = addToContacts (acct, inetAddr);
  	    userContext.context.put("popMessage", "This sender was added to your contacts under the " + fileFolder + " folder.");
		}

    // Get information about the sender (if the have a contact) 
    	Contact sender = Contact.readByEmail (inetAddr.getAddress(), acct.getAccountID());
    	if (sender != null) {userContext.context.put("sender", sender);
    		userContext.context.put("senderData", sender.splitData());}

        String textString = textMessage.toString();
        String htmlString = htmlMessage.toString();

        // Turn the text version into links
        if (textString.length() > 0)
        	textString = StrLib.createLinks(StrLib.addBreakTags(escapeHTML(textString)), "target=\"top\"");
        else
        	textString = "There is no text version of this message";

        if (htmlString.length() > 0) {
        	htmlString = StrLib.replace(cleanHTML(htmlString), "href=\"", "target=\"top\" href=\"");

            String removeImg = (String)userContext.session.getAttribute("S_REMOVE_IMG");
            if (removeImg == null || removeImg.equalsIgnoreCase("Y"))
                htmlString = removeNonImageIMGTags(htmlString);

			}

        if (userContext.request.getParameter("TEXT") != null && userContext.request.getParameter("TEXT").length() > 0)
            userContext.context.put("VIEW_TEXT", "Y");
  
        userContext.session.setAttribute("READING_EMAIL", msg);    // store the current message for reply, etc
 
   // Initialize variables in the context
        userContext.context.put("email", email);
	     userContext.context.put("msg", msg);
        userContext.context.put("from", from == null ? "" : StrLib.replace(StrLib.replace(from[0].toString(), "<", "&lt;"), ">", "&gt;"));
        userContext.context.put("serverURL", Constants.webtopServerURL);
        userContext.context.put("timezone", userContext.session.getAttribute("timezone"));
        userContext.context.put("dateFormatter", new DateFormatter());

        userContext.context.put("TOrecipients", StrLib.replace(StrLib.replace(getRecipientString(msg, Message.RecipientType.TO),"<", "&lt;"), ">", "&gt;"));
        userContext.context.put("CCrecipients", StrLib.replace(StrLib.replace(getRecipientString(msg, Message.RecipientType.CC),"<", "&lt;"), ">", "&gt;"));
        userContext.context.put("BCCrecipients", StrLib.replace(StrLib.replace(getRecipientString(msg, Message.RecipientType.BCC),"<", "&lt;"), ">", "&gt;"));
     
        userContext.context.put("htmlContent", htmlString);
        userContext.context.put("textContent", textString);
        userContext.context.put("attachments", attachments);
        userContext.context.put("inline", inlineAttachments);
   }


	private String addToContacts (Account acct, InternetAddress addr) throws Exception {

	    Contact contact = new Contact();

		String firstName = null;
		String lastName = null;
		String nickname = null;

		String sender = addr.getAddress();
		String name = addr.getPersonal();
		int indx = 0;

		if (name != null) {
			// If the name is <last name>, <first name> then process as such
			if ((indx=name.indexOf(",")) != -1) {
				lastName = name.substring(0, indx).trim();
				firstName = name.substring(indx + 1).trim();
				nickname = firstName + " " + lastName;
			}

			else if ((indx= name.indexOf(" ")) != -1) {
			    indx = name.indexOf(" ");
                if (indx != -1) {
                    firstName = name.substring(0, indx).trim();
                    lastName = name.substring(indx + 1).trim();
                }
                else
                    lastName = name;
				
				nickname = firstName + " " + lastName;
			}

			else {
				firstName = name;
				lastName = "";
				nickname = name;
			} 
		}
		else
			nickname = sender;

		String contactStr = "FIRST_NAME=" + firstName + "^" + "LAST_NAME=" + lastName;

		contact.setAccountID(acct.getAccountID());
		contact.setName(nickname);
		contact.setElementType(ElementType.getElementType(ContactsService.extensionToHandle));
		contact.setElementSize(contactStr.length());
		contact.setElementDate(new java.util.Date());
		contact.setSender(sender);
		contact.setHasRead (true);
		contact.setHasAttachments(false);
		contact.setErrorMsg(null);

		Folder thisFolder = null;
        if (lastName != null && lastName.length() > 0)
			thisFolder = ContactsService.getCorrectFolder(lastName, acct.getAccountID());
        else if (firstName != null && firstName.length() > 0)
			thisFolder = ContactsService.getCorrectFolder(firstName, acct.getAccountID());
		else
			thisFolder = ContactsService.getCorrectFolder(nickname, acct.getAccountID());

        contact.setFolderID(thisFolder.getFolderID());
        contact.insert(contactStr);
        
        return thisFolder.getName();
	}
	

  
    /**
      * Process an email message, returing the data (text or HTML) and attachments.
      * @param part The message or part of the message to parse.
      * @param msg A place to put the contents.
      * @param attach A place to put attachments.
      * @param inline A place to put inline attachments.
      * @return boolean True if the message has HTML.
      */
   public static boolean processMimeMessage(Part part, StringBuffer msg, ArrayList attach, ArrayList inline) throws Exception {

       StringBuffer textMsg = new StringBuffer();
       StringBuffer htmlMsg = new StringBuffer();
       boolean htmlEmail = processMimeMessage (part, textMsg, htmlMsg, attach, inline);

       if (textMsg.length() > 0 && htmlMsg.length() > 0)
          msg.append(htmlMsg);
       else if (textMsg.length() > 0)
          msg.append(textMsg);
       else
          msg.append(htmlMsg);
    
       return htmlEmail;
   }

    /**
      * Process an email message, returing the data (text and HTML) and attachments.
      * @param part The message or part of the message to parse.
      * @param txtMsg A place to put the text contents.
      * @param htmlMsg A place to put the HTML contents.
      * @param attach A place to put attachments.
      * @param inline A place to put inline attachments.
      * @return boolean True if the message has HTML.
      */
   public static boolean processMimeMessage(Part part, StringBuffer txtMsg, StringBuffer htmlMsg, ArrayList attach, ArrayList inline) throws Exception {

      boolean htmlMessage = false;

      Object content = part.getContent();
      String contentType = part.getContentType().toLowerCase();

      if (content instanceof Multipart) {

          Multipart mp = (Multipart)content;

      // Is this a multipart message? Only mixed, related or appledouble is allowed for top level message body

          if (contentType != null && (contentType.indexOf("multipart/mixed") != -1 || contentType.indexOf("multipart/related") != -1 || contentType.indexOf("multipart/appledouble") != -1)) {
             for (int i = 0; i < mp.getCount(); i++) {
                if (processMimeMessage(mp.getBodyPart(i), txtMsg, htmlMsg, attach, inline))
                   htmlMessage = true;
	            }
             }

      // Is this another multipart message (only alternative is allowed)
      
          else if (contentType != null && contentType.indexOf("multipart/") != -1) {
             BodyPart htmlPart = null;
             BodyPart textPart = null;
             BodyPart otherPart = null;

             for (int i = 0; i < mp.getCount(); i++) {
                 BodyPart bp = mp.getBodyPart(i);
      
                 contentType = bp.getContentType().toLowerCase();
      
                 if (contentType.indexOf("text/html") != -1)
                    htmlPart = bp;
                 else if (contentType.indexOf("text/plain") != -1)
                    textPart = bp;
                 else if (contentType.indexOf("message/rfc822") != -1) {
                    MimeMessage mm = new MimeMessage(Session.getDefaultInstance(new Properties()), part.getInputStream());
                    processMimeMessage(mm, txtMsg, htmlMsg, attach, inline);
                    }
                 else 
                    otherPart = bp;
                 }

          // Process the parts in order, display the HTML if there is HTML

              if (htmlPart != null) 
                 htmlMessage = processTextPart(htmlPart, htmlPart.getContentType().toLowerCase(), htmlMsg);

              if (textPart != null) 
                 processTextPart(textPart, contentType, txtMsg);
              if (htmlPart == null && textPart == null)
                 processBodyPart(otherPart, txtMsg, attach, inline);
              }
      // Probably a single part message with an attachment(s)
          else {
              for (int i = 0; i < mp.getCount(); i++) {
                 BodyPart bp = mp.getBodyPart(i);
                 processBodyPart(bp, txtMsg, attach, inline);
                 }
             }
          }

  // An email message nested inside a message.

      else if (contentType.indexOf("message/rfc822") != -1) {
          MimeMessage mm = new MimeMessage(Session.getDefaultInstance(new Properties()), part.getInputStream());
	       StringBuffer emailMsg = new StringBuffer();
          boolean isHtml = processMimeMessage(mm, emailMsg, attach, inline);
          if (txtMsg.length() > 0 && htmlMsg.length() == 0)
              txtMsg.append(emailMsg);
          else if (!isHtml) 
	           htmlMsg.append("<pre>").append(escapeHTML(emailMsg.toString())).append("</pre>");
          else
	           htmlMsg.append(emailMsg);
           }           

  // A message with no multipart structure. Process as an attachment or a text part.
 
      else if (isAnImage(contentType) || (part.getDisposition() != null && part.getDisposition().equalsIgnoreCase("attachment")) || (part.getDisposition() != null && part.getDisposition().equalsIgnoreCase("inline") && contentType.indexOf("text") == -1)) {
            getElementAttachment(part, attach, inline);
            }           
      else {
          StringBuffer msg = new StringBuffer();
          if (processTextPart(part, contentType, msg)) {
             htmlMsg.append(msg);
             htmlMessage = true;
             }
          else
             txtMsg.append(msg);
          }
       
      return htmlMessage;
   }
       

   /**
     * Read the contents of this part. The caller will determine whether this is text or HTML.
     */
   private static boolean processTextPart(Part part, String contentType, StringBuffer msg) throws Exception {
      boolean htmlMessage = false;

      String charset = Constants.charEncoding;
      try {
         String declared = MimeUtility.javaCharset(new ContentType(part.getContentType()).getParameter("charset"));
         if (declared != null && Charset.isSupported(declared))
            charset = declared;
      }
      catch (Exception e) {}    // no or unknown charset: read with the default

      InputStreamReader reader = new InputStreamReader(part.getInputStream(), charset);
      char[] c = new char[READ_BLOCK_SIZE];

      int i;
      while ((i = reader.read(c, 0, READ_BLOCK_SIZE)) != -1)
          msg.append(c, 0, i);

      if (contentType.indexOf("html") != -1) 
         htmlMessage = true;

      return htmlMessage;
   }


   /**
     * Process the a recursive body part block. A body part that has an attachment or display html inline.
     * @param bp The body part.
     * @param msg Where to add any text for this body part.
     */
   private static void processBodyPart(Part bp, StringBuffer msg, ArrayList attach, ArrayList inline) throws Exception {

      if (bp == null)
       	return;

      if (bp.getContentType().toLowerCase().indexOf("text") != -1)                              // text to display
         msg.append(bp.getContent());
      else if (bp.getDisposition() != null && (bp.getDisposition().equals(Part.ATTACHMENT) || bp.getDisposition().equals(Part.INLINE)))   // attachment
         getElementAttachment(bp, attach, inline);
      else                                                                                         // assume anything else is HTML
         msg.append (bp.getContent());
   }


   /**
     * Add a body part to the inline list if it is an image, otherwise to the attachment list.
     * @param bp The body part.
     */
   private static void getElementAttachment(Part bp, ArrayList attach, ArrayList inline) throws Exception {

  // Determine destination

    String filename = bp.getFileName();
    String extension = null;
    ElementType e = null;
    String contentType = bp.getContentType().toLowerCase();
    int indx;

    if (filename != null && (indx = filename.lastIndexOf('.')) != -1) {
       extension = filename.substring(indx + 1);
       e = ElementType.getElementType(extension);
       }
    else if (contentType.indexOf("message/rfc822") != -1)
       e = ElementType.getElementType("eml");
    else {
       e = ElementType.read(ElementType.UNKNOWN_TYPE);
       }
 
    if (isAnImage(contentType) && contentType.indexOf("application/applefile") == -1)
       inline.add(new ElementAttachment(bp, e));
    else
       attach.add(new ElementAttachment(bp, e));
   }


   private static boolean isAnImage (String s)
   {
      if (s == null)
          return false;

      if (s.indexOf(".jpg") == -1 && s.indexOf(".jpeg") == -1 && s.indexOf(".gif") == -1 && s.indexOf(".png") == -1 && s.indexOf(".bmp") == -1)
          return false;
      else 
          return true;
   }


    /** 
      * @return A text string of the specified type of recipients, formatted into a comma delimited list.
      */
   public static String getRecipientString(MimeMessage msg, Message.RecipientType typ) {
       int i = 0;
       StringBuffer recipients = new StringBuffer();
       try {
           Address recpt[] = msg.getRecipients(typ);
           if (recpt != null) {
                for (i=0;i<recpt.length - 1;i++)
                    recipients.append(recpt[i].toString()).append(", ");
                recipients.append(recpt[i].toString());
            }
        }
        catch (Exception e) {}
       return recipients.toString();
   }


    /** 
      * @return A text string of the specified type of recipients, formatted into a comma delimited list. omit any email accounts for this user.
      */
   public static String getRecipientString(MimeMessage msg, Message.RecipientType typ, int accountID) {
       String userAddr = null;
       int i = 0;
       StringBuffer recipients = new StringBuffer();
       InternetAddress addr = null;

       try {
           ArrayList userAddresses = EmailAccount.readAllEmail(accountID);

           Address recpt[] = msg.getRecipients(typ);
           if (recpt != null) {
                for (i=0;i<recpt.length - 1;i++) {
                    addr = new InternetAddress(recpt[i].toString());
                    if (!Email.emailInList(addr.getAddress(), userAddresses))
                        recipients.append(recpt[i].toString()).append(", ");
                    }

                addr = new InternetAddress(recpt[i].toString());
                if (!Email.emailInList(addr.getAddress(), userAddresses))
                    recipients.append(recpt[i].toString());
            }
        }
        catch (Exception e) {}

       return recipients.toString();
   }


   private void generateTrackingReport (HttpServletRequest req, Email email, EmailAccount emailAccount) throws Exception
   {
	   ReceivedMessages recvMessages = new ReceivedMessages(emailAccount);
    	VelocityContext context = new VelocityContext();
    	if (email.getAccountID() != emailAccount.getAccountID())
    		email = null;

    	context.put("emailAccount", emailAccount);
    	context.put("email", email);
	   context.put("request", req);   // Used to determine if the link jumped to from a Web server or another email receiver

    	String remoteAddr = req.getRemoteAddr();
    	if (remoteAddr != null && remoteAddr.length() > 0) {
    		InetAddress ia = InetAddress.getByName(remoteAddr);
    		context.put("remoteDNS", ia.getHostName());
    	    }
    	context.put("now", DateFormatter.dateFormat(new java.util.Date(), "EEE, dd MMM yyyy HH:mm:ss z"));

    	Template tmplate = Webtop.velocity.getTemplate ("/email/readReport.vm", Constants.charEncoding);
    	Random random = new Random();
    	File emailFile = File.createTempFile(System.currentTimeMillis() + "" , "-wtTemp123" + random.nextInt(999999));
    	FileWriter writer = new FileWriter(emailFile);
    	tmplate.merge(context, writer);
    	writer.flush();
    	writer.close();

   // Fill in the receivedMessage object with the message and send to the email processor
    	recvMessages.fileObjs = new ArrayList();
    	recvMessages.fileObjs.add (emailFile);

    	(new CheckPOPMailAction ()).runAction(recvMessages);
      }


   /**
     * Escape the characters that HTML reads as markup, so that text shows as it was written.
     */
   public static String escapeHTML (String text) {
      return StrLib.replace(StrLib.replace(StrLib.replace(text, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
   }


   /**
     * Remove what could run script from the HTML of an email: script and other active tags, event handler attributes and script links.
     */
   public static String cleanHTML (String html) {
      return Jsoup.clean(html, "", EMAIL_HTML, new Document.OutputSettings().prettyPrint(false));
   }


   /**
     * Remove <IMG> tags whose source is not a plain image file name.
     */
   public static String removeNonImageIMGTags (String html) {
 
      int indx = 0;
      int endindx;
      int srcindx;
      int fileendindx;
      int lastIndx = 0;
      String imgFileName = null;
      String imgTag = null;
      StringBuffer newStr = new StringBuffer();

      while ((indx = html.indexOf("<IMG", lastIndx)) != -1) {
          newStr.append(html.substring(lastIndx, indx));
          if ((endindx = html.indexOf(">", indx)) != -1) {
             imgTag = html.substring(indx, endindx + 1);
             if ((srcindx = imgTag.indexOf("SRC")) == -1)
               srcindx = imgTag.indexOf("src");
             if (srcindx != -1) {
                if ((indx = imgTag.indexOf("\"", srcindx)) == -1)    // position immedately before the file name
                   indx = imgTag.indexOf("=", srcindx);

                if (indx != -1) {
                   if ((fileendindx = imgTag.indexOf("\"", indx + 1)) == -1)  // try to position at the closing quote
                       fileendindx = imgTag.indexOf(" ", indx + 1);           // try to position at a space

                   if (fileendindx == -1)                    // position at a closing bracket
                       fileendindx = imgTag.indexOf(">", indx + 1);

                   if (fileendindx == -1)            // Couldn't position on anything else - set to previous position
                      fileendindx = indx;

                   imgFileName = imgTag.substring(indx + 1, fileendindx);

                   if (isAnImage(imgFileName) && imgFileName.indexOf("?") == -1 && imgFileName.indexOf("&") == -1)
                      newStr.append(imgTag);   
                   }
                }
             }

          if (endindx == -1) {      // unterminated tag: keep the rest as it is
             lastIndx = indx;
             break;
             }

          lastIndx = endindx + 1;
          }

      newStr.append(html.substring(lastIndx));     // Add the rest of the HTML message

  // Repeat the clean up for lower case tags

      lastIndx = 0;
      indx = 0;

      html = newStr.toString();
      newStr = new StringBuffer();

      while ((indx = html.indexOf("<img", lastIndx)) != -1) {
          newStr.append(html.substring(lastIndx, indx));
          if ((endindx = html.indexOf(">", indx)) != -1) {
             imgTag = html.substring(indx, endindx + 1);
             if ((srcindx = imgTag.indexOf("SRC")) == -1)
               srcindx = imgTag.indexOf("src");
             if (srcindx != -1) {
                if ((indx = imgTag.indexOf("\"", srcindx)) == -1)    // position immedately before the file name
                   indx = imgTag.indexOf("=", srcindx);

                if (indx != -1) {
                   if ((fileendindx = imgTag.indexOf("\"", indx + 1)) == -1)  // try to position at the closing quote
                       fileendindx = imgTag.indexOf(" ", indx + 1);           // try to position at a space

                   if (fileendindx == -1)                    // position at a closing bracket
                       fileendindx = imgTag.indexOf(">", indx + 1);

                   if (fileendindx == -1)            // Couldn't position on anything else - set to previous position
                      fileendindx = indx;

                   imgFileName = imgTag.substring(indx + 1, fileendindx);

                   if (isAnImage(imgFileName) && imgFileName.indexOf("?") == -1 && imgFileName.indexOf("&") == -1)
                      newStr.append(imgTag);   
                   }
                }
             }

          if (endindx == -1) {      // unterminated tag: keep the rest as it is
             lastIndx = indx;
             break;
             }

          lastIndx = endindx + 1;
          }

      newStr.append(html.substring(lastIndx));     // Add the rest of the HTML message
      return newStr.toString();
   }
}
