/*
 * Imports an uploaded mbox file on a background thread. run takes the file and the target folder
 * ID from the request attributes MBOX_FILE and IMP_FOLDER_ID, so both must be set before start. It
 * splits the mbox into one temporary file per message and hands each to insertEmailFile, which
 * parses it with JavaMail and inserts an Email into the folder; the temp file is then deleted.
 * Callers poll isDone, getNumProcessed and getResultMessage from another thread, and isDone and
 * numProcessed are volatile so the polling thread sees updates.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.tasks.CheckPOPMailAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

public class MboxImporterThread extends Thread 
{
    private Account account = null;
	private HttpServletRequest req = null;
	private volatile boolean isDone = false;
	/**
	 * Counts split messages, including those whose insert logged an error, because insertEmailFile
	 * catches its own failures.
	 */
	private volatile int numProcessed = 0;
    /**
     * Set only when no file was supplied; it stays null after a normal or failed import.
     */
    private String resultMessage;

	public MboxImporterThread(HttpServletRequest r, Account a)
	{
		req = r;
        account = a;
	}
	public boolean isDone()
	{
		return isDone;
	}
	public int getNumProcessed()
	{
		return numProcessed;
	}
    public String getResultMessage()
    {
        return resultMessage;
    }
	public void run()
	{
        File tempFile = null;
        File mboxFile = (File) req.getAttribute("MBOX_FILE");
        // With no file, run sets resultMessage and isDone and returns.
        if (mboxFile == null)
        {
            resultMessage = "A null file object was received by the import processor!  Stopping the import.";
            isDone = true;
            return;
        }
        int saveFolderID = Integer.parseInt((String) req.getAttribute("IMP_FOLDER_ID"));
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(mboxFile));
            // line holds the current "From " separator, and prevLine trails one line behind so
            // that a blank line before the next separator can be recognised and left out.
            String line = in.readLine();
            String prevLine = "";
            while (line != null)
            {
                tempFile = createTempImportFile();
                BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
                prevLine = in.readLine();
                // Trace "From a", "Subject: x", "", "From b": prevLine starts as "Subject: x";
                // reading "" writes it; reading "From b" after the blank prevLine ends the
                // message. So neither the blank line nor either separator is written. A "From "
                // line that does not follow a blank line stays in the body.
                while (true)
                {
                    line = in.readLine();
                    if (line == null || (line.startsWith("From ") && prevLine.length() == 0))
                        break; 
                    
                    //A "From: " header line without an '@' is cut off at its first '<'
                    if (prevLine.toLowerCase().startsWith("from: ") && 
                        prevLine.indexOf("@") == -1 && prevLine.indexOf(":") != -1)
                    {
                        // For example, "From: Jane <jane>" becomes "From: Jane ".
                        int indx = prevLine.indexOf("<");
                        if (indx != -1)
                            prevLine = prevLine.substring(0, indx);
                    }
                    
                    out.write(prevLine, 0, prevLine.length());
                    out.newLine();
                    prevLine = line;
                }
                out.close();
                insertEmailFile(tempFile, account, saveFolderID);
                tempFile.delete();
                numProcessed++;
            }
        }
        catch (Exception e)
        {
            String err = "MboxImporterThread.run(): An error occured during the import: "+
                e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
                // The uploaded file is deleted whether the import succeeded or failed; errors from
                // close and delete are ignored.
                mboxFile.delete();
            }
            catch (Exception f)
            {
            }
        }
        // Set after the finally block, so pollers also stop waiting after an exception.
        isDone = true;
    }
    
    private void insertEmailFile(File f, Account account, int folderID)
        throws Exception
    {            
        Email email = new Email();
        email.setFolderID(folderID);
        email.setAccountID(account.getAccountID());
		try
		{
			FileInputStream fis = new FileInputStream(f);
			// The MimeMessage constructor reads the message from the stream, so the stream can be
			// closed before the message is used.
			MimeMessage msg = new MimeMessage((Session.getDefaultInstance(new Properties())), fis);
			fis.close();
            boolean hasAttachments = CheckPOPMailAction.lookForAttachments(msg);
            email.setHasAttachments(hasAttachments);
            // Subject, sender and receiver are capped at 250 characters; a message without a From
            // header leaves the sender unset.
            email.setName(StrLib.truncate(msg.getSubject(), 250));
            email.setElementSize(f.length());
            email.setElementDate(msg.getSentDate());
            Address[] from = msg.getFrom();
            if (from != null)
                email.setSender(StrLib.truncate(from[0].toString(), 250));
            email.setReceiver(StrLib.truncate(getRecipientString(msg, Message.RecipientType.TO, 250), 250));
            // Imported messages are always marked read.
            email.setHasRead(true);

            // Insert the new email.
            email.insert(f);
		} 
		catch (Exception ex) 
		{
            // Errors are logged and swallowed here, so one bad message does not stop the rest of
            // the mbox import.
            String err = "An error occurred importing email with subject: "+email.getName();
            err += " - the error was: "+ex.toString();
			ServiceManager.errorLog.log(err);
            System.out.println(err);
		}
		
	} // end of insertEmailFile()
    
    /**
     * Joins the recipients of typ with ", " and stops before any address that would push the
     * length over len; the last recipient is added only if the result stays below len. A null
     * recipient list or any exception returns the text built so far, which may be "".
     */
    public static String getRecipientString(MimeMessage msg, Message.RecipientType typ, int len) 
    {
        int i=0;
        StringBuffer recipients = new StringBuffer();
        try
        {
            Address recpt[] = msg.getRecipients(typ);
            if (recpt != null)
            {
                for (; i < recpt.length-1; i++)
                {
                    if (recipients.length() + recpt[i].toString().length() > len)
                        break;
                    recipients.append(recpt[i].toString()).append(", ");
                }
                if (recipients.length() + recpt[i].toString().length() < len)
                    recipients.append(recpt[i].toString());
            }
        } catch (Exception e) {}
        return(recipients.toString());
    }

    private File createTempImportFile()
		throws IOException
	{
		String fileSuffix = "-"+ System.currentTimeMillis()+ "";
		
		// createTempFile adds its own unique part between prefix and suffix, so the timestamp only
		// decorates the name.
		return File.createTempFile("importTempFile", fileSuffix);
	}
    
} // end of MboxImporterThread()
