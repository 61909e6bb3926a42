/*
 * Renders one element owned by the session account as an HTML or PDF download. ELEMENT_TYPE picks
 * a registered service, and that service's template is merged with the element's data into script
 * text. BeanShell then runs that text against an iText Document whose writer fills an in-memory
 * buffer. The buffer is sent with its exact length, and every failure inside the try is wrapped in
 * a RequestException.
 */
package com.fenvivik.webtop.requesthandlers;

import bsh.Interpreter;

import com.lowagie.text.Document;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.pdf.PdfWriter;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;
import com.fenvivik.webtop.servlets.Webtop;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;

import org.apache.velocity.Template;

public class TemplateView extends TopRequestHandler implements ContextRequestHandler
{
	public static final String HTML_DISPLAY = "HTML";
	public static final String PDF_DISPLAY = "PDF";

	public String execute(final UserContext userContext) throws RequestException
	{
		final String elementType = userContext.request.getParameter("ELEMENT_TYPE");
		final String tmplateType = userContext.request.getParameter("TYPE");
		// Parsed before the try, so a missing or non-numeric ID escapes as a NumberFormatException
		// instead of the wrapped exception.
		int elementID = Integer.parseInt(userContext.request.getParameter("ID"));
		try
		{
			// An ELEMENT_TYPE with no registered service gives null here and fails on the next
			// line.
			final WebtopService webtopService = (WebtopService) WebtopServiceManager.services.get(elementType);
			final Template tmplate = Webtop.velocity.getTemplate(webtopService.getInterpretedTemplate());
			final Element element = webtopService.getServiceElement();
			element.setElementID(elementID);
			element.read();
			final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
			if (element.getAccountID() != account.getAccountID())
			{
				throw new RequestException("Element " + elementID + " does not belong to the account");
			}
			userContext.context.put("timezone", userContext.session.getAttribute("timezone"));
			// timezone is put first, so both the service's population step and the template can
			// see it.
			webtopService.populateContext(element, userContext.context);
			StringWriter w = new StringWriter();
			tmplate.merge(userContext.context, w);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final Document document = new Document();
			// The writer is attached before the script adds any content; a TYPE that is neither
			// value attaches no writer and leaves the content type unset.
			if (tmplateType.equals(HTML_DISPLAY))
			{
				HtmlWriter.getInstance(document, baos);
				userContext.response.setContentType("text/html");
			}
			else if (tmplateType.equals(PDF_DISPLAY))
			{
				PdfWriter.getInstance(document, baos);
				userContext.response.setContentType("application/pdf");
			}
			// the merged template is a BeanShell script that builds the document
			Interpreter bsh = new Interpreter();
			bsh.set("document", document);
			bsh.set("TemplateView", this);
			bsh.eval(w.toString());
			// The content length is taken only after eval, once the script has written through the
			// writer into the buffer.
			userContext.response.setContentLength(baos.size());
			ServletOutputStream out = userContext.response.getOutputStream();
			baos.writeTo(out);
			out.flush();
			return null;
		}
		catch (Exception e)
		{
			throw new RequestException("Exception in TemplateView: " + e.toString());
		}
	}

	/**
	 * Returns its two arguments as a new array, e.g. getIntArray(2, 5) gives {2, 5}; the script
	 * can reach it through the TemplateView binding.
	 */
	public static int[] getIntArray(int first, int second)
	{
		return new int[] { first, second };
	}

}
