/*
 * Builds a printable list of all contacts of the session's account, either as an HTML template
 * name or as a PDF written straight to the response. Contacts are read and each is turned into a
 * map of its split data plus email and nickname, then put in the Velocity context. For PDF, a
 * Velocity template is merged into BeanShell script text, which runs with an iText document bound
 * as "document" and fills a byte buffer that is then copied to the servlet output; execute returns
 * null in that case.
 */
package com.fenvivik.webtop.requesthandlers;

import bsh.Interpreter;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.servlets.Webtop;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;

import org.apache.velocity.Template;

/**
 *  Class PrintContacts is the requesthandler for retrieving a print of all contacts.
 */
public class PrintContacts extends TopRequestHandler implements ContextRequestHandler {
	
    public static final String HTML_DISPLAY = "HTML";
	public static final String PDF_DISPLAY =  "PDF";

    /**
     *  Constructor.
     */
    public PrintContacts() {
    }

    public String execute(UserContext userContext) throws RequestException {
    	Account account = (Account)userContext.session.getAttribute("ACCOUNT");
    	String tmplate = null;
    	String tmplateType = userContext.request.getParameter("TYPE");
		try {

			userContext.context.put("contacts", splitContactData(Contact.readAll(account.getAccountID())));
			userContext.context.put("strLib", new StrLib());
			
			// TYPE must be present: a null parameter throws here and is rethrown as a
			// RequestException. Any value other than the two constants leaves the returned
			// template null.
			if (tmplateType.equals(HTML_DISPLAY)) {
				tmplate = "/contacts/allContacts.vm";
			}
			else if (tmplateType.equals(PDF_DISPLAY)) {
	        	
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            Document         document = new Document();

	            Template template = Webtop.velocity.getTemplate("/contacts/interpAllContacts.vm");
	        	// The writer is bound to the buffer before the script runs, so what the script
	        	// adds to the document lands in baos.
	        	PdfWriter.getInstance(document, baos);
				
	            userContext.response.setContentType("application/pdf");

	        	// set up interpreter...
	            StringWriter w    = new StringWriter();
	        	template.merge(userContext.context, w);
	            Interpreter bsh = new Interpreter();
	            bsh.set("document", document);
	            bsh.eval(w.toString());
                // The length is read only after the script has run, since baos is empty before
                // that.
                userContext.response.setContentLength(baos.size());
		        ServletOutputStream out = userContext.response.getOutputStream();
				baos.writeTo(out);
				out.flush();
			}
		}
		catch (Exception e) {
			throw new RequestException("Exception in PrintContacts: " + e.toString());
		}
		return tmplate;
    }
    
    /**
     *  Splits the contact data.
     */
    private ArrayList splitContactData(ArrayList contacts) {
    	ArrayList newList = new ArrayList();
        Contact c = null;
        HashMap data = null;
    	for (int i = 0; i < contacts.size(); i++) {
    		c = (Contact)contacts.get(i);
    		data = c.splitData();
    		// These puts come after splitData, so they replace any EMAIL or NICKNAME keys the
    		// split produced.
    		data.put("EMAIL", c.getSender());
    		data.put("NICKNAME", c.getName());
    		newList.add(data);
    	}
    	return newList;
    }
}
