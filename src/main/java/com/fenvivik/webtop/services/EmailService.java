package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementAttachment;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.WebfilesFile;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.requesthandlers.FolderDetail;
import com.fenvivik.webtop.requesthandlers.ReadAttachment;
import com.fenvivik.webtop.requesthandlers.ReadEmail;
import com.fenvivik.webtop.requesthandlers.SaveAttachment;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;

/**
 * WebTop::Email Service
 */
public class EmailService extends TopService implements WebtopService {

	public static final String INBOX = "Inbox";
	public static final String DRAFT = "Draft";
	public static final String SENT = "Sent";
	public static final String TRASH = "Trash";
	public static final String SPAM = "Spam";
	public static final String OUTBOX = "Outbox";

	private String name = "Email";
	private String codeDesignation = "E";
	private String folderDetailTemplate = "/email/folderView.vm";
	private String serviceHomeTemplate = "/email/home.vm";
	private String extensionToHandle = "eml";

	public String getName() {
		return name;
	}

	public String getDefaultFolder() {
		return INBOX;
	}

	public String getCodeDesignation() {
		return codeDesignation;
	}

	public Element getServiceElement() {
		return new Email();
	}

	public String getFolderDetailTemplate() {
		return folderDetailTemplate;
	}

	public String getServiceHomeTemplate() {
		return serviceHomeTemplate;
	}

	/**
	 * Call this method to install this service for a given account.
	 * <br><br>
	 * public void installService(Account account)
	 *
	 * @param account account that is requesting the service install
	 */
	public void installService( Account account ) {
		try {
			Folder topFolder = Folder.readAccountFolder( account );
			Folder emailFolder = super.createFolder( "Email", topFolder, this.codeDesignation, -6 );
			super.createFolder( INBOX, emailFolder, this.codeDesignation, -6 );
			super.createFolder( DRAFT, emailFolder, this.codeDesignation, -5 );
			super.createFolder( SENT, emailFolder, this.codeDesignation, -4 );
			super.createFolder( OUTBOX, emailFolder, this.codeDesignation, -3 );
			super.createFolder( SPAM, emailFolder, this.codeDesignation, -2 );
			super.createFolder( TRASH, emailFolder, this.codeDesignation, -1 );
		} catch( SQLException e ) {
			ServiceManager.errorLog.log( "SQLException in installService: " + e.toString() );
			System.out.println( "SQLException in installService: " + e.toString() );
		}
	}

	/**
	 * Given the extension of a file name, determine if this service can handle it.
	 * <br><br>
	 * public boolean canHandleThis(String extension)
	 *
	 * @param extension the extension of the file name being requested.
	 * @return true if this service handler can handle the extension. false otherwise.
	 */
	public boolean canHandleThis( String extension ) {
		if ( ( extension != null ) && ( extension.equalsIgnoreCase( this.extensionToHandle ) ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the email element with the given ID and fills the context for viewing it.
	 * Errors are logged and the read template is still returned.
	 *
	 * @param id      ID of the element being requested
	 * @param context VelocityContext being sent to the template
	 * @return the template page filename
	 */
	public String serviceElementHandler( int id, VelocityContext context ) throws Exception {
		String tmplate = "/email/readMessage.vm";
		try {
			Element element = this.getServiceElement();
			element.setElementID( id );
			element.read();
			this.populateContext( element, context );
		} catch( Exception e ) {
			String err = "Exception in EmailService.serviceElementHandler: " + e.toString();
			ServiceManager.errorLog.log( err );
			System.out.println( err );
		}
		return tmplate;
	}

	/**
	 * Parse an Email from a stream and fill the context for displaying it.
	 *
	 * @param emailStream The InputStream that represents the Email file
	 * @param context     The VelocityContext being sent to the template
	 * @return the template page filename
	 */
	public String emailAttachmentHandler( InputStream emailStream, VelocityContext context ) throws Exception {
		String tmplate = "/email/readMessage.vm";
		try {
			MimeMessage msg = new MimeMessage( Session.getDefaultInstance( new Properties() ), emailStream );

			StringBuffer mainMessage = new StringBuffer();
			ArrayList attachments = new ArrayList();
			ArrayList inline = new ArrayList();

			boolean htmlMessage = ReadEmail.processMimeMessage( msg, mainMessage, attachments, inline );

			String newString = mainMessage.toString();
			if( !htmlMessage ) {
				newString = StrLib.createLinks( StrLib.addBreakTags( StrLib.replace( StrLib.replace( newString, "<", "&lt;" ), ">", "&gt;" ) ), "target=\"top\"" );
			}

			Address[] from = msg.getFrom();
			context.put( "msg", msg );
			context.put( "from", ( from == null ) ? "" : escape( from[ 0 ].toString() ) );
			context.put( "dateFormatter", new DateFormatter() );
			context.put( "TOrecipients", escape( ReadEmail.getRecipientString( msg, Message.RecipientType.TO ) ) );
			context.put( "CCrecipients", escape( ReadEmail.getRecipientString( msg, Message.RecipientType.CC ) ) );
			context.put( "BCCrecipients", escape( ReadEmail.getRecipientString( msg, Message.RecipientType.BCC ) ) );
			context.put( "messageContent", newString );
			context.put( "attachments", attachments );
			context.put( "inline", inline );

		} catch( Exception e ) {
			String err = "Exception in EmailService.emailAttachmentHandler: " + e.toString();
			ServiceManager.errorLog.log( err );
			System.out.println( err );
		}
		return tmplate;
	}

	public String getAddElementPage( UserContext userContext, Account account ) throws Exception {
		ArrayList accts = EmailAccount.readAll( account.getAccountID() );
		EmailAccount acct = null;
		for( int i = 0; i < accts.size(); i++ ) {
			acct = (EmailAccount) accts.get( i );
			if( acct.getPrimaryAccount() ) {
				userContext.context.put( "primaryAccount", acct );
				break;
			}
		}
		userContext.context.put( "accounts", accts );

		userContext.context.put( "TO", userContext.request.getAttribute( "TO" ) );
		String emailType = (String) userContext.session.getAttribute( "S_NEW_EMAIL_TYPE" );
		if( ( emailType == null ) || ( emailType.equals( "HTML" ) ) ) {
			userContext.context.put( "HTML_EMAILS", "Y" );
		}

		return "/email/compose.vm";
	}

	/**
	 * Return the template to compose/edit an email message.
	 *
	 * @param email   Email object being returned by the user
	 * @param context The VelocityContext being sent to the template
	 * @return A page template in given context
	 */
	public String getEditElementPage( Element email, VelocityContext context ) throws Exception {
		MimeMessage msg = Email.createMimeMessage( email.getElementID() );

		StringBuffer mainMessage = new StringBuffer();
		ArrayList attachments = new ArrayList();
		ArrayList inline = new ArrayList();

		ReadEmail.processMimeMessage( msg, mainMessage, attachments, inline );

		FileOutputStream outStream;
		InputStream inStream;
		String newFilename;

		ArrayList fileList = new ArrayList();

		if( attachments.size() > 0 ) {
			for( int i = 0; i < attachments.size(); i++ ) {
				ElementAttachment ea = (ElementAttachment) attachments.get( i );
				Part bp = ea.getPart();
				// the sender names the file: keep only its last part, so that it stays in the temp folder
				String fileName = ( bp.getFileName() == null ) ? null : new File( bp.getFileName() ).getName();
				fileList.add( fileName );
				newFilename = ServiceManager.props.getProperty( "tempFileLocation" ) + fileName + "-wtTemp123" + "^" + email.getAccountID();

				outStream = new FileOutputStream( newFilename );
				inStream = bp.getInputStream();

				ReadAttachment.sendBinaryStream( bp.getInputStream(), outStream );

				inStream.close();
				outStream.close();
			}
		}

		if( inline.size() > 0 ) {
			for( int i = 0; i < inline.size(); i++ ) {
				ElementAttachment ea = (ElementAttachment) inline.get( i );
				Part bp = ea.getPart();
				String fileName = ( bp.getFileName() == null ) ? null : new File( bp.getFileName() ).getName();
				fileList.add( fileName );

				newFilename = ServiceManager.props.getProperty( "tempFileLocation" ) + fileName + "-wtTemp123" + "^" + email.getAccountID();

				outStream = new FileOutputStream( newFilename );
				inStream = bp.getInputStream();

				ReadAttachment.sendBinaryStream( bp.getInputStream(), outStream );

				inStream.close();
				outStream.close();
			}
		}

		String[] priority = msg.getHeader( "X-Priority" );
		if( ( priority != null ) && ( priority[ 0 ] != null ) ) {
			context.put( "PRIORITY", priority[ 0 ] );
		}

		context.put( "email", email );
		context.put( "TO", ReadEmail.getRecipientString( msg, Message.RecipientType.TO ) );
		context.put( "CC", ReadEmail.getRecipientString( msg, Message.RecipientType.CC ) );
		context.put( "BCC", ReadEmail.getRecipientString( msg, Message.RecipientType.BCC ) );
		context.put( "SUBJECT", msg.getSubject() );
		context.put( "MESSAGE", mainMessage.toString() );
		context.put( "fileList", fileList );

		ArrayList accts = EmailAccount.readAll( email.getAccountID() );
		context.put( "accounts", accts );
		EmailAccount acct = null;
		for( int i = 0; i < accts.size(); i++ ) {
			acct = (EmailAccount) accts.get( i );
			if( acct.getPrimaryAccount() ) {
				context.put( "primaryAccount", acct );
				break;
			}
		}

		return "/email/compose.vm";
	}

	/**
	 * Save the Email Element by first creating a MimeMessage, and then persisting that to disk and the Database.
	 *
	 * @param userContext context of the current request
	 * @param account     account of user being saved
	 * @return A page template in given context
	 */
	public String saveElement( UserContext userContext, Account account ) throws Exception {
		File emailFile;
		Email email = new Email();

		emailFile = createEmail( userContext.request, account, email );

		Folder f = Folder.readFolderByName( account.getAccountID(), (String) userContext.request.getAttribute( "SAVE_FOLDER" ) );
		email.setFolderID( f.getFolderID() );
		email.setAccountID( account.getAccountID() );

		String ID = (String) userContext.request.getAttribute( "ID" );
		if( ( ID != null ) && ( ID.length() > 0 ) ) {
			email.update( emailFile );
		} else {
			email.insert( emailFile );
		}
		emailFile.delete();

		// Check for any attachments in TempFiles, and if so delete them
		ArrayList attachments = getAnyAttachments( account.getAccountID() );
		if( attachments != null ) {
			for( int i = 0; i < attachments.size(); i++ ) {
				File attachment = (File) attachments.get( i );
				attachment.delete();
			}
		}

		HttpSession session = userContext.session;
		String tmplate = FolderDetail.showFolder( userContext, this );

		String split = (String) session.getAttribute( "S_SPLIT_SCREEN" );
		if( ( split != null ) && split.equals( "1" ) ) {
			tmplate = "/email/splitScreen.vm";
		}
		return tmplate;
	}

	private File createEmail( HttpServletRequest req, Account acct, Email email ) throws Exception {
		FileInputStream inStream;
		FileOutputStream outStream;
		Connection con = null;

		EmailAccount account = EmailAccount.read( Integer.parseInt( (String) req.getAttribute( "ACCOUNT_ID" ) ) );
		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance( props );
		int elementID = -1;
		Message msg = null;
		String ID = (String) req.getAttribute( "ID" );
		if( ( ID != null ) && ( ID.length() > 0 ) ) {
			// This is an update so get the current EmailID
			elementID = Integer.parseInt( (String) req.getAttribute( "ID" ) );
		} else {
			// This is a new Email so get a new ElementID from the sequence
			try {
				con = ServiceManager.DBConnManager.getConnection();

				if( con == null ) {
					throw new SQLException( "Connection not available" );
				} else {
					elementID = new Long( Sequence.getSequence( con, "EMAIL_ID" ) ).intValue();
				}
			} catch( Exception ex ) {
				throw new Exception( "Exception getting new sequence in EmailService.createEmail: " + ex.toString() );
			} finally {
				ServiceManager.DBConnManager.freeConnection( con );
			}
		}

		msg = new MimeMessage( session );
		InternetAddress from = new InternetAddress( account.getEmailAddress(), account.getFirstname() + " " + account.getLastname() );
		msg.setFrom( from );


		String toAddrList = null;
		InternetAddress[] recipients = null;

		String to = (String) req.getAttribute( "TO" );
		to = checkForContacts( to, acct.getAccountID() );
		to = checkForGroups( to, acct.getAccountID() );
		if( to != null ) {
			recipients = InternetAddress.parse( to, false );
			toAddrList = removeDuplicateAddresses(recipients);
			msg.setRecipients( Message.RecipientType.TO, InternetAddress.parse( toAddrList, false ) );
		}

		String ccAddrList = null;
		String cc = (String) req.getAttribute( "CC" );
		cc = checkForContacts( cc, acct.getAccountID() );
		cc = checkForGroups( cc, acct.getAccountID() );
		if( cc != null ) {
			recipients = InternetAddress.parse( cc, false );
			ccAddrList = removeDuplicateAddresses(recipients);
			msg.setRecipients( Message.RecipientType.CC, InternetAddress.parse( ccAddrList, false ) );
		}

		String bccAddrList = null;
		String bcc = (String) req.getAttribute( "BCC" );
		bcc = checkForContacts( bcc, acct.getAccountID() );
		bcc = checkForGroups( bcc, acct.getAccountID() );
		if( bcc != null ) {
			recipients = InternetAddress.parse( bcc, false );
			bccAddrList = removeDuplicateAddresses(recipients);
			msg.setRecipients( Message.RecipientType.BCC, InternetAddress.parse( bccAddrList, false ) );
		}

		msg.setSubject( (String) req.getAttribute( "SUBJECT" ) );

		// Set the X-Mailer Header
		String xMailer = ServiceManager.props.getProperty( "appName" ) + " " + Constants.version;
		msg.setHeader( "X-Mailer", xMailer );

		if( account.getRequestReceipt() ) {
			msg.setHeader( "Return-Receipt-To", account.getEmailAddress() );
		}
		if( account.getRequestRead() ) {
			msg.setHeader( "X-Confirm-Reading-To", account.getEmailAddress() );
		}
		if( account.getRequestDelete() ) {
			msg.setHeader( "Disposition-Notification-To", account.getEmailAddress() );
		}

		String priority = (String) req.getAttribute( "PRIORITY" );
		if( priority != null ) {
			if( priority.equals( "1" ) ) {
				// High priority email
				msg.setHeader( "X-Priority", "1" );
				msg.setHeader( "Priority", "Urgent" );
				msg.setHeader( "Importance", "high" );
			} else if( priority.equals( "5" ) ) {
				// Low priority email
				msg.setHeader( "X-Priority", "5" );
				msg.setHeader( "Priority", "Non-Urgent" );
				msg.setHeader( "Importance", "low" );
			}
		}

		// At this point the message body should be set up
		String plainTextMsg = (String) req.getAttribute( "MESSAGE" );
		String htmlMsg = (String) req.getAttribute( "HTML_MESSAGE" );
		if( plainTextMsg != null ) {
			// a draft edited outside IE's editor brings its old read receipt markup in the plain box
			plainTextMsg = stripOldReadReceipts( plainTextMsg );
		}
		String msgType = null;


		// first determine if message type to use, html or plain text
		String browserType = (String) req.getSession().getAttribute( "BROWSER" );
		if( req.getAttribute( "TEXT_ONLY" ) == null ) {
			msgType = "html";
		} else if( !browserType.equals( "IE" ) && ( req.getAttribute( "READ_RECEIPT" ) != null ) ) {
			msgType = "html";
			htmlMsg = StrLib.addBreakTags( plainTextMsg );
		} else {
			msgType = "text";
		}

		msg.setSentDate( new Date() );

		// Check for and save any webfiles attachments
		saveWebfilesAttachments( req, acct.getAccountID() );

		// Check for attachments, and set those if there are any
		ArrayList attachments = getAnyAttachments( acct.getAccountID() );

		if( msgType.equals( "text" ) ) {
			if( attachments == null ) {
				msg.setText( plainTextMsg + tagLine( false ) );
				email.setHasAttachments( false );
			} else {
				email.setHasAttachments( true );
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setText( plainTextMsg + tagLine( false ) );

				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart( messageBodyPart );

				// Should we save the attachment in Webfiles?
				File attachment;
				String filename;
				boolean saveToWebfiles = false;
				if( req.getAttribute( "SAVE_TO_WT" ) != null ) {
					saveToWebfiles = true;
				}

				for( int i = 0; i < attachments.size(); i++ ) {
					attachment = (File) attachments.get( i );
					messageBodyPart = new MimeBodyPart();
					DataSource source = new FileDataSource( attachment );
					messageBodyPart.setDataHandler( new DataHandler( source ) );

					filename = attachment.getName();
					int indx = filename.indexOf( "-wtTemp123" );
					filename = filename.substring( 0, indx );
					messageBodyPart.setFileName( filename );
					multipart.addBodyPart( messageBodyPart );

					// Handle Sending of the file as webfiles attachment
					if( saveToWebfiles ) {
						inStream = new FileInputStream( attachment );
						SaveAttachment.saveToWebfiles( acct, filename, (int) attachment.length(), inStream );
						inStream.close();
					}
				}

				msg.setContent( multipart );
			}
		} else {
			// else if its HTML email
			DataSource source = null;
			Multipart multipart = new MimeMultipart( "alternative" );
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent( plainTextMsg + tagLine( false ), "text/plain" );
			multipart.addBodyPart( messageBodyPart );

			if( htmlMsg != null ) {
				messageBodyPart = new MimeBodyPart();

				// Strip any read receipt markup already in the body; it is reapplied below when requested.
				String newHTML = stripOldReadReceipts( htmlMsg );

				String readReceipt = (String) req.getAttribute( "READ_RECEIPT" );
				if( ( readReceipt != null ) && ( readReceipt.equals( "Y" ) ) ) {
					messageBodyPart.setContent( newHTML + tagLine( true ) + readReceipt( account, elementID ), "text/html" );
				} else {
					messageBodyPart.setContent( newHTML + tagLine( true ), "text/html" );
				}

				multipart.addBodyPart( messageBodyPart );
			}

			if( attachments == null ) {
				email.setHasAttachments( false );
				msg.setContent( multipart );
			} else {
				Multipart mixed = new MimeMultipart( "mixed" );

				email.setHasAttachments( true );

				// Should we save the attachment in Webfiles?
				File attachment;
				String filename;
				boolean saveToWebfiles = false;
				if( req.getAttribute( "SAVE_TO_WT" ) != null ) {
					saveToWebfiles = true;
				}

				messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent( multipart );
				mixed.addBodyPart( messageBodyPart );

				// Body Part 2
				for( int i = 0; i < attachments.size(); i++ ) {
					attachment = (File) attachments.get( i );
					messageBodyPart = new MimeBodyPart();
					source = new FileDataSource( attachment );
					messageBodyPart.setDataHandler( new DataHandler( source ) );

					filename = attachment.getName();
					int indx = filename.indexOf( "-wtTemp123" );
					filename = filename.substring( 0, indx );
					messageBodyPart.setFileName( filename );
					mixed.addBodyPart( messageBodyPart );

					// Handle Sending of the file as webfiles attachment
					if( saveToWebfiles ) {
						inStream = new FileInputStream( attachment );
						SaveAttachment.saveToWebfiles( acct, filename, (int) attachment.length(), inStream );
						inStream.close();
					}

				}

				msg.setContent( mixed );
			}
		}

		Random random = new Random();
		File emailFile = File.createTempFile( System.currentTimeMillis() + "", ".emailTempFile-" + random.nextInt( 999999 ) );
		outStream = new FileOutputStream( emailFile );
		msg.writeTo( outStream );
		outStream.close();

		email.setElementID( elementID );
		email.setName( msg.getSubject() );
		email.setElementSize( emailFile.length() );
		email.setElementDate( new Date() );
		email.setSender( from.getAddress() );
		email.setReceiver( toAddrList );
		email.setHasRead( true );
		email.setEmailAccountID( account.getEmailAccountID() );

		return emailFile;
	}

	/**
	 * Remove any previously saved read receipt markup from the body.
	 *
	 * @param htmlMsg The html string in which to strip the old read receipts
	 * @return The stripped html string.
	 */
	private String stripOldReadReceipts( String htmlMsg ) {
		int lastIndx = 0;
		int newIndx = 0;

		StringBuffer newHTML = new StringBuffer();

		while( ( newIndx = htmlMsg.indexOf( "<!--read receipt-->", lastIndx ) ) != -1 ) {
			newHTML.append( htmlMsg.substring( lastIndx, newIndx ) );
			int endIndx = htmlMsg.indexOf( "<!--end of read receipt-->", newIndx );
			if( endIndx == -1 ) {
				// unterminated receipt; keep the rest as it is
				lastIndx = newIndx;
				break;
			}
			lastIndx = endIndx + "<!--end of read receipt-->".length();
		}
		newHTML.append( htmlMsg.substring( lastIndx ) );

		return newHTML.toString();
	}

	private String readReceipt( EmailAccount emailAcct, int elementID ) {
		return "<!--read receipt-->" +
				"<img src=\"" + StrLib.replace( Constants.webtopServerURL, "https:", "http:" )
				+ "/servlet/Webtop?PG=READ_EMAIL&AID=" + emailAcct.getEmailAccountID() + "&ID=" + elementID +
				"&X=.gif\" height=\"0\" width=\"0\" />" + "<!--end of read receipt-->";
	}

	/**
	 * Return a string of email addresses by looking up any non-email addresses by nickname.
	 *
	 * @param addressList List of addresses to parse for non-email addresses
	 * @return String of email addresses looked up for non-email addresses
	 */
	private String checkForContacts( String addressList, int accountID ) throws Exception {
		if( addressList == null ) {
			return null;
		}
		StringBuffer newList = new StringBuffer();
		StringTokenizer tokenizer = null;
		if( addressList.indexOf( ";" ) != -1 ) {
			tokenizer = new StringTokenizer( addressList, ";" );
		} else {
			tokenizer = new StringTokenizer( addressList, "," );
		}

		String address = null;
		int i = 0;
		while( tokenizer.hasMoreTokens() ) {
			address = tokenizer.nextToken();
			if( ( address.indexOf( "@" ) != -1 ) && ( address.indexOf( "." ) != -1 ) ) {
				// we already have an email address
				if( i > 0 ) {
					newList.append( "," );
				}
				newList.append( address );
			} else {
				address = Contact.findByNickname( address, accountID );
				// we don't have an email address so let's look it up
				if( i > 0 ) {
					newList.append( "," );
				}
				newList.append( address );
			}

			i++;
		}

		return newList.toString();
	}

	/**
	 * Return a string of email addresses by looking up any non-email addresses by group nickname.
	 *
	 * @param addressList List of addresses to parse for non-email addresses
	 * @return String of email addresses looked up for non-email addresses
	 */
	private String checkForGroups( String addressList, int accountID ) throws Exception {
		if( addressList == null ) {
			return null;
		}
		StringBuffer newList = new StringBuffer();
		StringTokenizer tokenizer = null;
		if( addressList.indexOf( ";" ) != -1 ) {
			tokenizer = new StringTokenizer( addressList, ";" );
		} else {
			tokenizer = new StringTokenizer( addressList, "," );
		}

		String token = null;
		String group = null;
		int i = 0;
		while( tokenizer.hasMoreTokens() ) {
			token = tokenizer.nextToken();
			if( ( token.indexOf( "@" ) != -1 ) && ( token.indexOf( "." ) != -1 ) ) {// Email Address
				if( i > 0 ) {
					newList.append( "," );
				}
				newList.append( token );
			} else {
				group = Contact.readEmailByGroupName( accountID, token );
				if( i > 0 ) {
					newList.append( "," );
				}
				if( ( group != null ) && ( group.length() != 0 ) ) {
					newList.append( group );
				} else {
					newList.append( token );
				}
			}

			i++;
		}

		return newList.toString();
	}

	/**
	 * Looks up addresses to see if there are duplicate addresses.
	 *
	 * @param recipients addresses to check
	 * @return String of email addresses with duplicates removed.
	 */
	private String removeDuplicateAddresses(InternetAddress[] recipients) {
		HashMap dupeCheck = new HashMap();
		StringBuffer newList = new StringBuffer();
		String address = null;

		for (int i = 0; i < recipients.length; i++) {
			address = recipients[i].getAddress();
			address = address.toLowerCase();// to ensure emails with different capitalization are detected
			if (!dupeCheck.containsKey(address)) {
				newList.append(recipients[i].toString()).append(", ");
				dupeCheck.put(address, "Y");
			}
		}

		if (newList.length() > 2) {
			return (newList.substring(0, newList.length() - 2)).toString();
		} else {
			return newList.toString();
		}
	}

	/**
	 * Search the TEMP_FILE directory for any attachments in the given user's account
	 * Make sure that the account ID in the file name matches the account of the user to whom the attachment
	 * belongs.
	 *
	 * @param accountID Account ID of user in whose space we are looking for attachments
	 */
	private ArrayList getAnyAttachments( int accountID ) throws Exception {
		ArrayList attachments = null;
		File tempFileDir = new File( ServiceManager.props.getProperty( "tempFileLocation" ) );
		File[] tempFiles = tempFileDir.listFiles();
		int indx = -1;
		int acctID = -1;
		for( int i = 0; i < tempFiles.length; i++ ) {
			indx = tempFiles[ i ].getName().lastIndexOf( "^" );
			if( indx != -1 ) {
				try {
					acctID = Integer.parseInt( tempFiles[ i ].getName().substring( indx + 1 ) );
					if( acctID == accountID ) {
						if( attachments == null ) {
							attachments = new ArrayList();
						}
						attachments.add( tempFiles[ i ] );
					}
				} catch( Exception e ) {
					// not an attachment file name; skip it
				}
			}
		}

		return attachments;
	}

	/**
	 * Save any Webfiles attachments to the TempFile directory.
	 *
	 * @param req       The http servlet request object
	 * @param accountID the accountID of the user for whom these attachments will be saved.
	 */
	private void saveWebfilesAttachments( HttpServletRequest req, int accountID ) throws Exception {
		String wdIDs = (String) req.getAttribute( "WD_IDS" );
		if( wdIDs == null ) {
			return;
		}

		String newFilename = null;
		int elementID = -1;
		WebfilesFile wdf = null;
		StringTokenizer tokenizer = new StringTokenizer( wdIDs, "," );
		while( tokenizer.hasMoreTokens() ) {
			elementID = Integer.parseInt( tokenizer.nextToken() );
			wdf = new WebfilesFile();
			wdf.setElementID( elementID );
			wdf.read();

			newFilename = wdf.getName() + "-wtTemp123" + "^" + accountID;
			File wdAttachment = new File( ServiceManager.props.getProperty( "tempFileLocation" ) + newFilename );

			FileOutputStream outStream = new FileOutputStream( wdAttachment );
			wdf.streamElementData( outStream );
			outStream.close();
		}
	}

	/**
	 * Return the tag line that is added to an email; currently empty.
	 *
	 * @param h whether the tag line is for an html body
	 * @return String tag line
	 */
	private String tagLine( boolean h ) {
		return "";
	}


	/**
	 * Return the Interpreted Template that displays the contents of an email element.
	 *
	 * @return path of the interpreted template
	 */
	public String getInterpretedTemplate() {
		return "/email/interpTemplate.vm";
	}

	/**
	 * Read the email element's message and put its sender, recipients, content,
	 * lines, attachments and inline parts into the context.
	 *
	 * @param element The email element to display
	 * @param context The VelocityContext being sent to the template
	 */
	public void populateContext( Element element, VelocityContext context ) {
		try {
			MimeMessage msg = Email.createMimeMessage( element.getElementID() );

			ArrayList attachments = new ArrayList();
			ArrayList inline = new ArrayList();
			StringBuffer textMsg = new StringBuffer();
			StringBuffer htmlMsg = new StringBuffer();

			ReadEmail.processMimeMessage( msg, textMsg, htmlMsg, attachments, inline );

			Address[] from = msg.getFrom();
			context.put( "email", element );
			context.put( "msg", msg );
			context.put( "from", ( from == null ) ? "" : escape( from[ 0 ].toString() ) );
			context.put( "dateFormatter", new DateFormatter() );
			context.put( "TOrecipients", escape( ReadEmail.getRecipientString( msg, Message.RecipientType.TO ) ) );
			context.put( "CCrecipients", escape( ReadEmail.getRecipientString( msg, Message.RecipientType.CC ) ) );
			context.put( "BCCrecipients", escape( ReadEmail.getRecipientString( msg, Message.RecipientType.BCC ) ) );
			if( htmlMsg.length() > 0 ) {
				context.put( "messageContent", htmlMsg.toString() );
			} else {
				context.put( "messageContent", textMsg.toString() );
			}
			context.put( "lines", splitLines( textMsg.toString() ) );
			context.put( "attachments", attachments );
			context.put( "inline", inline );

		} catch( Exception e ) {
			System.out.println( "Exception caught in EmailService.populateContext: " + e.toString() );
		}
	}

}
