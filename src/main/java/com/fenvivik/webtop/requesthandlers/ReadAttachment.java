package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.EmailService;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 *  Class ReadAttachment is the requesthandler for reading an attachment of an email.
 */
public class ReadAttachment extends TopRequestHandler implements ContextRequestHandler {
	
	/* Define the block size we read and write in */
	private static final int READ_BLOCK_SIZE = 10240;
	
	private static final String EMAIL_ATTACHMENT = "(email attachment)";

    /**
     *  Constructor.
     */
    public ReadAttachment() {
    }

    public String execute(UserContext userContext) throws RequestException {
    	String tmplate = null;
    	
        String elementID = userContext.request.getParameter("ELEMENT_ID");
        String file = userContext.request.getParameter("FILE");
        
        userContext.context.put("timezone", userContext.session.getAttribute("timezone"));
        userContext.context.put("POPUP", "Y");
        
		try {
        	Part messagePart = null;
        	if ((elementID != null) && (elementID.length() > 0)) {
                Email email = new Email();
                email.setElementID(Integer.parseInt(elementID));
                email.read();
                if (email.getAccountID() != ((Account)userContext.session.getAttribute("ACCOUNT")).getAccountID()) {
                    throw new RequestException("Email " + elementID + " does not belong to the account");
                }
                messagePart = Email.createMimeMessage(Integer.parseInt(elementID));
            }
        	else {
        		messagePart = (Part)userContext.session.getAttribute("READING_EMAIL");
        	}
            
            WebtopService service = null;
            
            Part bp = findAttachment(messagePart, file);
            if (bp == null){
                throw(new Exception("ERROR: attachment not found inside mime-encoded email."));
            }
            
            if (file.equals(EMAIL_ATTACHMENT)) {
				// display of an attached email....
				EmailService svc = (EmailService)WebtopServiceManager.services.get("E");
				tmplate = svc.emailAttachmentHandler(bp.getInputStream(), userContext.context);
            }
            else {
                ElementType e = null;        	
	        	int indx= file.lastIndexOf('.');
	        	if (indx != -1) {
	        	    String extension = file.substring(indx+1);
				    service = WebtopServiceManager.findAHandler(extension);
				    e = ElementType.getElementType(extension);
	        	}
				else {
					// no extension: use the default type
					e = ElementType.read(ElementType.UNKNOWN_TYPE);
				}
				// assume binary attachment...
	            userContext.response.setContentType(e.getMimeType());
		        userContext.response.setHeader("Content-Disposition", "attachment; filename=\"" + file + "\"");
	
		        sendBinaryAttachment(userContext, bp.getInputStream());
            }
		}
		catch (Exception e) {
		    String err = "Exception in ReadAttachment: " + e.toString();
		    ServiceManager.errorLog.log(err);
		    System.out.println(err);
		}
		
		return tmplate;
    }

    /*
     * Some attachments may not be in their own mime body part,
     * therefore we look for the filename inside the mime seq
     * to get to the part (recursively)......
     * Also note that this may have a few nested multiparts to mask it
     * as well!!
     */
	public static Part findAttachment(Part part, String filename) throws Exception {
	    Part bp = null;
	    Object content = part.getContent();
	    part.getContentType().toLowerCase();
	    int i;
	    if (content instanceof Multipart) {
	        Multipart mp = (Multipart) content;
	        for (i = 0; i < mp.getCount(); i++){
	            if ((bp = findAttachment(mp.getBodyPart(i), filename)) != null){
	                return bp;
	            }
	        }
	    } else {
	        if (part.getFileName() != null &&
	            part.getFileName().equals(filename) &&
	            part.getContentType().indexOf("application/applefile") == -1){
	            return part;
	        } else if (part.getContentType().indexOf("message/rfc822") != -1){
	            // this Part can contain a mime-encoded attachment too.
	            // let's see if it finds the file..
	            bp = findAttachment(new MimeMessage(Session.getDefaultInstance(new Properties()), part.getInputStream()), filename);
	            if (bp != null){
	                return bp;
	            }
	        }
	    }
	    return bp;
	}
	
    /**
     * Sends a binary attachment to the client.
     */
    public static void sendBinaryAttachment(UserContext userContext, InputStream in) throws Exception {
        OutputStream out = null;
        String encodePreference = (String) userContext.session.getAttribute("S_ENCODING_PREF"); 
        String contentEncoding = (String) userContext.session.getAttribute("Content-Encoding");
        if (encodePreference != null && !encodePreference.equals("NORMAL")) {
            // lets look at what the client accepts, compress or gzip
            if (contentEncoding.indexOf("compress") != -1) {
                // if compress...
                out = new ZipOutputStream(userContext.response.getOutputStream());
                ((ZipOutputStream)out).putNextEntry(new ZipEntry("dummy name"));
                userContext.response.setHeader("Content-Encoding", contentEncoding);
                
            } else if (contentEncoding.indexOf("gzip") != -1) {
                // gzip if not compress..
                out = new GZIPOutputStream(userContext.response.getOutputStream());
                userContext.response.setHeader("Content-Encoding", contentEncoding);
                
            } else {
                // fallback to no compression
                out = userContext.response.getOutputStream();
            }
            
        } else {
            // no compression
            out = userContext.response.getOutputStream();
        }
        
        sendBinaryStream(in, out);
        out.close();
    }

    /**
     * Copies the input stream to the output stream in blocks.
     */
    public static void sendBinaryStream(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[READ_BLOCK_SIZE];
        int i;
        while ((i = in.read(b, 0, READ_BLOCK_SIZE)) != -1) {
            out.write(b, 0, i);
        }
    }
}
