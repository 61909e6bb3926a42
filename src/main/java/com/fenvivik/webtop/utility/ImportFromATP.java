/*
 * Imports mail from an exported directory into one account's email folders. It runs as a command
 * that takes the directory as the first argument and the numeric account ID as the second. main
 * reads the directory's "folders" index line by line, cuts each line into eight "|" columns with
 * splitColumns, parses the named message file with JavaMail and inserts it as an Email. Target
 * folders are found by getThisFolder: first the static name cache, then a database lookup, then
 * createFolder under the account's "Email" folder. lookForAttachments walks the MIME tree to set
 * the attachment flag.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class ImportFromATP {
	
	public static final String	comm	= null;
	/**
	 * Maps folder name to Folder for the whole run. The key holds no account ID, which fits the
	 * single account that a run imports into.
	 */
	private static HashMap		folderCache	= new HashMap();
	
	public static void main (String[] args) {
		try {
			ServiceManager.initializeServices("/webtop.properties");
			// When the configured JDBC driver is this one, the shared column and sequence table
			// names are switched to double-quoted forms before any database call uses them.
			if ("com.mckoi.JDBCDriver".equals(ServiceManager.props.getProperty("jdbcdriver"))) {
				Constants.ACCOUNT_COLNAME = "\"ACCOUNT\"";
				Constants.PASSWORD_COLNAME = "\"PASSWORD\"";
				Constants.SEQUENCE_NAME = "\"SEQUENCE\"";
			}
			
			int accountID = Integer.parseInt(args[1]);
			
			// get the parent folder for importing into
			Folder inbox = Folder.readFolderByName(accountID, "Email");
			
			Properties props = System.getProperties();
			Session session = Session.getDefaultInstance(props);
			
			System.out.println("opening: " + args[0] + "/folders");
			File folderFile = new File(args[0] + "/folders");
			
			String line = null;
			BufferedReader in = new BufferedReader(new FileReader(folderFile));
			
			while ((line = in.readLine()) != null) {
				// process this folder
				ArrayList cols = null;
				
				String emailFileName = null;
				try {
					// Column 0 holds the read flag, column 1 the folder name and column 5 the
					// message file name relative to the export directory; the other columns are
					// ignored. A line whose split throws is skipped.
					cols = splitColumns(line, "|", 8);
					emailFileName = (String) cols.get(5);
				} catch (Exception e) {
					continue;
				}
				// An empty column 5, as produced for a blank or short index line, means there is
				// no message to import.
				if (emailFileName != null && emailFileName.length() != 0) {
					File emailFile = null;
					FileInputStream instream = null;
					MimeMessage msg = null;
					Email newEmail = null;
					
					// Any failure for one message is printed, and the loop moves on to the next
					// index line.
					try {
						// open the email file for reading
						emailFile = new File(args[0] + "/" + emailFileName);
						System.out.println("processing email file: " + args[0] + "/" + emailFileName);
						instream = new FileInputStream(emailFile);
						msg = new MimeMessage(session, instream);
						
						// handle this email
						newEmail = new Email();
						
						if (msg.getSubject() != null && msg.getSubject().length() > 0) {
							newEmail.setName(msg.getSubject());
						} else {
							newEmail.setName("(no subject)");
						}
						newEmail.setElementSize(emailFile.length());
						newEmail.setElementDate(msg.getSentDate());
						Address[] from = msg.getFrom();
						newEmail.setSender(from[0].toString());
						
						// set the read flag
						if (((String) cols.get(0)).equals("0")) {
							newEmail.setHasRead(false);
						} else {
							newEmail.setHasRead(true);
						}
						
						Folder thisFolder = getThisFolder((String) cols.get(1), accountID, inbox);
						
						if (lookForAttachments(msg)) {
							newEmail.setHasAttachments(true);
						} else {
							newEmail.setHasAttachments(false);
						}
						
						newEmail.setFolderID(thisFolder.getFolderID());
						newEmail.setAccountID(accountID);
						newEmail.insert(emailFile);
						
						// close the input stream
						instream.close();
					} catch (Exception e) {
						System.out.println("Exception importing " + emailFileName + ": " + e.toString());
					}
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Exception: " + e.toString());
		}
		
		// Exits with status 0 whether or not the import failed.
		System.exit(0);
	} // end of main
	
	/**
	 * Resolves in three steps: the static cache, then the account's folder of that name in the
	 * database, then a new folder under parent. A found or created folder is cached, so later
	 * lines with the same name skip the database.
	 */
	private static Folder getThisFolder (String folderName, int accountID, Folder parent) throws Exception {
		Folder f = null;
		
		// Try to get the folder from our cache
		f = (Folder) folderCache.get(folderName);
		
		if (f == null) {
			f = Folder.readFolderByName(accountID, folderName);
			if (f == null) {
				f = createFolder(folderName, parent);
				if (f == null) return null;
			}
			// put the folder in the cache
			folderCache.put(folderName, f);
		}
		
		return f;
		
	}
	
	/**
	 * Always returns exactly colsExpecting strings. Trace "1|Inbox" with 8: i=0 adds "1" and moves
	 * past the delimiter; i=1 finds no further delimiter and adds the rest, "Inbox"; i=2 to 7 add
	 * "". Text after the colsExpecting-th delimiter is dropped. The +1 step assumes a
	 * one-character delimiter such as "|".
	 */
	private static ArrayList splitColumns (String s, String delimiter, int colsExpecting) {
		ArrayList lines = new ArrayList();
		int lastIndx = 0;
		int indx = s.indexOf(delimiter);
		
		for (int i = 0; i < colsExpecting; i++) {
			if (indx == -1) {
				if (lastIndx != -1) {
					lines.add(s.substring(lastIndx));
				} else {
					lines.add("");
				}
				
				lastIndx = -1;
				
			} else {
				lines.add(s.substring(lastIndx, indx));
				lastIndx = indx + 1;
				indx = s.indexOf(delimiter, lastIndx);
			}
		}
		
		return lines;
	}
	
	private static Folder createFolder (String folderName, Folder parent) throws SQLException {
		Folder newFolder = new Folder();
		
		newFolder.setParentID(parent.getFolderID());
		newFolder.setAccountID(parent.getAccountID());
		newFolder.setName(folderName);
		// New folders are non-editable, have type "E" and belong to the parent's account.
		newFolder.setEditable(false);
		newFolder.setFolderType("E");
		
		newFolder.insert();
		
		return newFolder;
	}
	
	/**
	 * Content that is not a Multipart makes the cast throw, which is read as a single-part message
	 * without attachments. Nested multiparts are searched depth-first. The first part with an
	 * attachment or inline disposition, or with a content type containing message/rfc822, ends the
	 * search with true.
	 */
	private static boolean lookForAttachments (Part messagePart) throws Exception {
		Multipart mp = null;
		
		try {
			mp = (Multipart) messagePart.getContent();
		} catch (ClassCastException e) {
			return false;
		}
		
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart bp = mp.getBodyPart(i);
			if (bp.isMimeType("multipart/*")) {
				// recurse
				if (lookForAttachments(bp)) {
					return true;
				} else {
					continue;
				}
			} else if (bp.getDisposition() != null && (bp.getDisposition().equals(Part.ATTACHMENT) || bp.getDisposition().equals(Part.INLINE))) {
				return true;
			} else if (bp.getContentType().indexOf("message/rfc822") != -1) {
				return true;
			}
			
		} // end of body-parts for-loop
		
		return false;
	}
} // end of ImportFromATP
