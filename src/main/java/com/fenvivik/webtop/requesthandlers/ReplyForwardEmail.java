package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.ElementAttachment;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Description: This RequestHandler is called when a user wants to "Reply",
 * "Reply To All" or "Forward" an e-mail message.  It's a rather large
 * module because it first uses the contents of the e-mail message to
 * configure some basic data, especially if it's a "Forward" request in
 * which the attachments and the message have to be read and saved somewhere.
 * Then it gets a list of all the e-mail accounts (in case there are more than
 * one) so the user has the option to send the reply from a different account
 * other than the primary.  Then it creates a basic text and basic HTML version
 * of the message so the user can see the text of the reply.  Then it sends all
 * of that information to the client where the e-mail is composed.
 */
public class ReplyForwardEmail extends TopRequestHandler implements ContextRequestHandler
{

	/**
	 * <p>Description: This method executes the RequestHandler.
	 *
	 * @param userContext All of the user's data and information contained in the UserContext object.
	 */
	public String execute(UserContext userContext) throws RequestException
	{
		String					tmplate = null;
		MimeMessage				msg = null;
		StringBuffer			textMessage = null;
		StringBuffer			htmlMessage = null;
		ArrayList				attachments = null;
		ArrayList				inline = null;
		int						elementID;
		String					action;

		elementID = Integer.parseInt(userContext.request.getParameter("ID"));
		action = userContext.request.getParameter("ACTION");

		try {
			Email					email = new Email();
			email.setElementID(elementID);
			email.read();
			if (email.getAccountID() != ((Account)userContext.session.getAttribute("ACCOUNT")).getAccountID()) {
				throw new RequestException("Email " + elementID + " does not belong to the account");
			}
			msg = Email.createMimeMessage(elementID);
			textMessage = new StringBuffer();
			htmlMessage = new StringBuffer();
			attachments = new ArrayList();
			inline = new ArrayList();
			String					emailType = (String)userContext.session.getAttribute("S_NEW_EMAIL_TYPE");
			if (emailType == null) {
				emailType = "HTML";
			}
			String					browser = (String)userContext.session.getAttribute("BROWSER");
			boolean					hasHtmlMessage = ReadEmail.processMimeMessage(msg, textMessage, htmlMessage, attachments, inline);

			/* For reply, reply to all or forward functions, put the appropriate values in the e-mail header to start the message */
			if (action.equals("REPLY")) {
				processReply(email.getAccountID(), msg, emailType, browser, userContext.context);
			} else if (action.equals("REPLY_ALL")) {
				processReplyAll(email.getAccountID(), msg, emailType, browser, userContext.context);
			} else if (action.equals("FORWARD")) {
				processForward(msg, attachments, inline, email.getAccountID(), emailType, browser, userContext.context);
			}

			String					textString = textMessage.toString();

			/* If the original message has no HTML part but the user composes HTML e-mail in IE's editor,
			   convert new line characters to <br> tags and make links out of URLs */
			if (!hasHtmlMessage && emailType.equals("HTML") && "IE".equals(browser)) {
				textString = StrLib.createLinks(StrLib.addBreakTags(ReadEmail.escapeHTML(textString)), "target=\"top\"");
			}

			String					htmlString = ReadEmail.cleanHTML(htmlMessage.toString());

			/* If we have HTML data in the message, and the user's prefereed e-mail type is Text or Rich,
			   then pass the HTML data through the removeNonImageIMG routine */
			if (htmlString.length() > 0 && emailType != null && !emailType.equals("HTML")) {
				String	removeImg = (String)userContext.session.getAttribute("S_REMOVE_IMG");
				if (removeImg == null || removeImg.equalsIgnoreCase("Y")) {
					htmlString = ReadEmail.removeNonImageIMGTags(htmlString);
				}
			}
			userContext.context.put("PREVIOUS_ID", elementID + "");
			userContext.context.put("TEXT_MESSAGE", textString);
			userContext.context.put("HTML_MESSAGE", htmlString);
			ArrayList					accts = EmailAccount.readAll(email.getAccountID());
			userContext.context.put("accounts", accts);

			for (int i = 0; i < accts.size(); i++) {
				EmailAccount	acct = (EmailAccount)accts.get(i);
				if (acct.getPrimaryAccount()) {
					userContext.context.put("primaryAccount", acct);
					break;
				}
			}
			userContext.context.put("elementType", "E");
			if (emailType.equals("HTML")) {
				userContext.context.put("HTML_EMAILS", "Y");
			}
			userContext.session.removeAttribute("DRAFT_MSG");
			return "/email/compose.vm";
		} catch (Exception e) {
			String	err = "Exception in ReplyForwardEmail: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		return "/email/compose.vm";
	}


	/**
	 * <p>Description: This routine determines the value for the "TO" field
	 * when a REPLY request is made.  It also puts other necessary data in the
	 * VelocityContext VM for the compose reply screen.
	 *
	 * @param msg The MimeMessage object of the original message
	 * @param emailType The type of e-mail that is being sent...Text or Rich (HTML)
	 * @param browser Indicates the browser being used, which make matter when replying
	 * @param accountID The account id of the user
	 * @param context The VM VelocityContext
	 * @exception Exception when there is a database or other error
	 */
	private void processReply(int accountID, MimeMessage msg, String emailType, String browser, VelocityContext context) throws Exception
	{
		StringBuffer			toAddr = new StringBuffer();
		Address[]				from = null;

		/* Determine the TO field here. If there are REPLY_TO addresses in the message, they are
		   separated by commas; otherwise the "from" address is used. */
		Address[]				replyTo = msg.getReplyTo();
		if (replyTo.length > 0) {
			for (int i = 0; i < replyTo.length; i++) {
				toAddr.append(replyTo[i].toString());
				if (i < replyTo.length - 1) {
					toAddr.append(", ");
				}
			}
			context.put("TO", StrLib.replace(toAddr.toString(), "'", "\""));
		} else {
			from = msg.getFrom();
			context.put("TO", StrLib.replace(from[0].toString(), "'", "\""));
		}

		/* Pass the email reply header along to the client...that's the area where originial message text is
		   put with appropriate information, like the old message's recipients, subject, sent date and text. */
		context.put("replyHeader", getReplyHeader(msg, emailType, browser, accountID));

		String	originalToAddr = Email.getUsersSentToAddress(accountID, msg.getRecipients(MimeMessage.RecipientType.TO));
		context.put("originalToAddr", originalToAddr);

		/* Here we retrieve the subject of the original message and add "Re:" to the beginning of it, but
		   only if it isn't already there. */
		if (msg.getSubject() != null) {
			String	subj = msg.getSubject().toLowerCase();
			if (subj.indexOf("re:") != -1) {
				context.put("SUBJECT", msg.getSubject());
			} else {
				context.put("SUBJECT", "Re: " + msg.getSubject());
			}
		} else {
			context.put("SUBJECT", "Re: (no subject)");
		}
	}


	/**
	 * <p>Description: This routine handles the creation of fields "to" and "cc"
	 * when a REPLY_ALL request is called.
	 *
	 * @param msg The MimeMessage object of the email message being replied to
	 * @param emailType The type of e-mail message, Text or Rich is supported
	 * @param browser The browser type being used (IE, NN or other)
	 * @param accountID The account id of the user in WebTop
	 * @param context The VelocityContext so the reply fields can be set
	 * @exception Exception when the database fields are looked-up
	 */
	private void processReplyAll(int accountID, MimeMessage msg, String emailType, String browser, VelocityContext context) throws Exception
	{
		/* The TO list is the sender plus the original TO recipients; the original CC recipients go to the CC list */
		Address[]				from = msg.getFrom();
		String					addresses = null;

		String					additionalAddr = ReadEmail.getRecipientString(msg, MimeMessage.RecipientType.TO, accountID);
		if (additionalAddr != null && additionalAddr.length() > 0) {
			addresses = from[0] + ", " + additionalAddr;
		} else {
			addresses = from[0].toString();
		}
		context.put("TO", StrLib.replace(addresses, "'", "\""));
		context.put("CC", StrLib.replace(ReadEmail.getRecipientString(msg, MimeMessage.RecipientType.CC, accountID), "'", "\""));
		context.put("replyHeader", getReplyHeader(msg, emailType, browser, accountID));
        String originalToAddr = Email.getUsersSentToAddress(accountID , msg.getRecipients(MimeMessage.RecipientType.TO));
		context.put("originalToAddr", originalToAddr);

		if (msg.getSubject() != null) {
			String	subj = msg.getSubject().toLowerCase();
			if (subj.indexOf("re:") != -1) {
				context.put("SUBJECT", msg.getSubject());
			} else {
				context.put("SUBJECT", "Re: " + msg.getSubject());
			}
		} else {
			context.put("SUBJECT", "Re: (no subject)");
		}
	}


	/**
	 * <p>Description: Builds the header placed above the original message text,
	 * as plain text or as an HTML block quote for HTML e-mail in IE.
	 */
	public static String getReplyHeader(MimeMessage msg, String emailType, String browser, int accountID) throws Exception
	{
		StringBuffer			hdr = new StringBuffer();
		Address[]				from = msg.getFrom();
		if (emailType != null && !emailType.equals("HTML") || browser == null || !browser.equals("IE")) {
			hdr.append("\n\n------ original message ------\n");
			hdr.append("From: ").append(from[0]).append("\n");
			hdr.append("To: ").append(ReadEmail.getRecipientString(msg, MimeMessage.RecipientType.TO, accountID)).append("\n");
			hdr.append("Sent: ").append(msg.getSentDate()).append("\n");
			if (msg.getSubject() == null) {
				hdr.append("Subject: (no subject)").append("\n\n");
			} else {
				hdr.append("Subject: ").append(msg.getSubject()).append("\n\n");
			}
		} else {
			hdr.append("\n\n<BLOCKQUOTE dir=\"ltr\" style=\"PADDING-RIGHT: 0px; PADDING-LEFT: 5px; MARGIN-LEFT: 5px; BORDER-LEFT: #000000 2px solid; MARGIN-RIGHT: 0px\">");
			hdr.append("  <font style=\"FONT: 10pt arial\">");
			hdr.append("  ------ original message ------ \n");
			hdr.append("  <DIV style=\"BACKGROUND: #e4e4e4; FONT: 10pt arial; font-color: black\"><B>From:</B>&nbsp;&nbsp;").append(ReadEmail.escapeHTML(from[0].toString())).append("</DIV>");
			hdr.append("  <B>To:</B>&nbsp;&nbsp;").append(ReadEmail.escapeHTML(ReadEmail.getRecipientString(msg, MimeMessage.RecipientType.TO, accountID))).append("\n");
			hdr.append("  <B>Sent:</B>&nbsp;&nbsp;").append(msg.getSentDate()).append("\n");
			hdr.append("  <B>Subject:</B>&nbsp;&nbsp;");
			if (msg.getSubject() == null) {
				hdr.append("(no subject)").append("\n\n");
			} else {
				hdr.append(ReadEmail.escapeHTML(msg.getSubject())).append("\n\n");
			}
			hdr.append("</font><P>");
		}
		return hdr.toString();
	}



	/**
	 * <p>Description: This routine handles the "FORWARD" function.  It gets the
	 * binary contents of any attachments on the forwarded message and saves
	 * them to the temp directory, then it passes the filenames along to the
	 * VelocityContext containing the information from the compose reply
	 * screen.
	 *
	 * @param msg The MimeMessage object representing the original message
	 * @param attachments An ArrayList of any attachments to the message
	 * @param inline An ArrayList of any inline attachments
	 * @param accountID The user's account id
	 * @param context The VelocityContext where the compose reply values are set
	 * @exception Exception when there is a database or file I/O error
	 */
	private void processForward(MimeMessage msg, ArrayList attachments, ArrayList inline, int accountID, String emailType, String browser, VelocityContext context) throws Exception
	{
		ArrayList				fileList = new ArrayList();
		FileOutputStream		outStream;
		InputStream				inStream;


		/* First, get the attachment contents, if there are any, and save them to the temp directory so they
		   can be attached to the "forwarded" reply message on the compose reply screen. */
		if (attachments.size() > 0) {
			for (int i = 0; i < attachments.size(); i++) {
				ElementAttachment		ea = (ElementAttachment)attachments.get(i);
				Part					bp = ea.getPart();
				String					partName = baseFileName(bp.getFileName());
				fileList.add(partName);
				String					newFilename = ServiceManager.props.getProperty("tempFileLocation") + partName + "-wtTemp123" + fileList.size() + "^" + accountID;
				outStream = new FileOutputStream(newFilename);
				inStream = bp.getInputStream();
				ReadAttachment.sendBinaryStream(inStream, outStream);
				inStream.close();
				outStream.close();
			}
		}
		if (inline.size() > 0) {
			for (int i = 0; i < inline.size(); i++) {
				ElementAttachment		ea = (ElementAttachment)inline.get(i);
				Part					bp = ea.getPart();
				String					partName = baseFileName(bp.getFileName());
				fileList.add(partName);
				String					newFilename = ServiceManager.props.getProperty("tempFileLocation") + partName + "-wtTemp123" + fileList.size() + "^" + accountID;
				outStream = new FileOutputStream(newFilename);
				inStream = bp.getInputStream();
				ReadAttachment.sendBinaryStream(inStream, outStream);
				inStream.close();
				outStream.close();
			}
		}

		if (fileList.size() > 0) {
			context.put("fileList", fileList);
		}

		context.put("replyHeader", getReplyHeader(msg, emailType, browser, accountID));

		if (msg.getSubject() != null) {
			String	subj = msg.getSubject().toLowerCase();
			if (subj.indexOf("fw:") != -1) {
				context.put("SUBJECT", msg.getSubject());
			} else {
				context.put("SUBJECT", "Fw: " + msg.getSubject());
			}
		} else {
			context.put("SUBJECT", "Fw: (no subject)");
		}
	}


	/**
	 * <p>Description: Returns the last component of an attachment file name,
	 * without any directory part.
	 */
	private static String baseFileName(String name)
	{
		if (name == null) {
			return null;
		}
		int		indx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(indx + 1);
	}

}
