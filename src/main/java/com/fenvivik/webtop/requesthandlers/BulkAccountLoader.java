/*
 * Creates user accounts in bulk from an uploaded CSV file found in the request attribute
 * UPLOAD_FILE. It skips the header row. Each data row must have exactly 17 columns and produces an
 * account, a root folder, started services and a primary email account. Bad rows are collected as
 * HTML error lines instead of stopping the load, but reaching the user limit aborts the whole
 * upload. The summary page is rendered afterwards, with any errors in the context.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

public class BulkAccountLoader extends TopRequestHandler implements ContextRequestHandler
{
  /**
   * Columns 0 to 6 hold the user fields. Columns 7 to 14 hold the email account, and columns 15
   * and 16 hold its two message-handling flags.
   */
  private static final int NUM_COLUMNS = 17;

	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = null;
		StringBuffer errors = new StringBuffer();

		try
		{
		    File uploadFile = (File)userContext.request.getAttribute("UPLOAD_FILE");

		    if(uploadFile != null)
		    {
		      BufferedReader reader = new BufferedReader(new FileReader(uploadFile));
		      String line=null;
		      ArrayList cols = null;

		      line = reader.readLine(); // cycle through and ignore the header row from the csv

		      int numAccounts = Account.numAccounts();

		      // i counts data rows from 1, so error messages number rows after the header.
		      for(int i=1; (line = reader.readLine()) != null; i++)
		      {
		        // stop once the user license limit is reached
		        if(numAccounts+i > 5)
		          throw new RequestException("\n<br><br><b>You are trying to add more users than your current user license "+
		                                     "limit allows.  If you would like more users added to your Webtop installation, "+
		                                     "please visit <a href=\"http://www.product-site.example\" target=\"top\">"+
		                                     "www.product-site.example</a> to purchase more user licenses.</b>");

		        // split keeps empty fields, so a blank optional value still counts as a column
		        cols = new ArrayList(Arrays.asList(line.split(",", -1)));

		        // A line with commas inside a quoted value splits into extra columns, because
		        // quoting is not handled.
		        if(cols.size() != NUM_COLUMNS)
		          errors.append(" - Incorrect number of columns on line ").append(i)
		            .append(".  ").append(cols.size()).append(" columns found when ")
		            .append(NUM_COLUMNS).append(" were expected<br>");
		        else
		        {
		          try
		          {
		            addNewAccount(cols);
		          }
		          catch(Exception f)
		          {
		            // Column 2 is the username. It names the failed row in the message.
		            errors.append(" - Error adding account \"").append((String)cols.get(2))
		              .append(" (line ").append(i).append(").  The error was: ")
		              .append(f.toString()).append("<br>");
		          }
		        }
		      }

		      reader.close();

		      uploadFile.delete();
		    }

		    // errors is put in the context only when it is non-empty, so the template can test for
		    // its presence.
		    if(errors.length() > 0)
		      userContext.context.put("errors",errors);

		    tmplate = new UserAdminSummary().execute(userContext);
		}
		catch(Exception e)
		{
		  throw new RequestException("Exception in BulkAccountLoader: "+e.toString());
		}

		return tmplate;
	}

  /**
   * Fields are used as they appear in the file, without trimming. For example, " Y" does not match
   * "Y". A non-numeric quota in column 5 throws before anything is inserted.
   */
  private void addNewAccount(ArrayList data) throws Exception
  {
    Account account = new Account();
    account.setFirstname((String)data.get(0));
    account.setLastname((String)data.get(1));
    account.setUsername((String)data.get(2));
    account.setPassword((String)data.get(3));
    account.setAdmin(StrLib.stringToBoolean((String)data.get(4)));
    account.setQuotaSize(Long.parseLong((String)data.get(5)));
    account.setNeedPasswordChange(StrLib.stringToBoolean((String)data.get(6)));
    // Bulk-loaded accounts are always created with status "A".
    account.setStatus("A");
    account.insert();

    // create the root folder for this user
    Folder newFolder = new Folder();
    newFolder.setParentID(0);
    newFolder.setAccountID(account.getAccountID());
    newFolder.setName(account.getUsername());
    newFolder.setEditable(false);
    newFolder.insert();
    
    WebtopServiceManager.initializeServices(account);

    // now create an email account so they can receive/send email
    EmailAccount eAcct = new EmailAccount();
    eAcct.setAccountID(account.getAccountID());
    eAcct.setName(   (String)data.get(7)  );
    eAcct.setEmailAddress( (String)data.get(8) );
    eAcct.setUsername(  (String)data.get(9)  );
    eAcct.setPassword(  (String)data.get(10) );
    eAcct.setFirstname(account.getFirstname());
    eAcct.setLastname( account.getLastname() );
    eAcct.setAccountType("P");
    eAcct.setPop3Server((String)data.get(11));
    eAcct.setPop3Port(  (String)data.get(12));
    eAcct.setSmtpServer((String)data.get(13));
    eAcct.setSmtpPort(  (String)data.get(14));
    eAcct.setPrimaryAccount(true);
    String str = (String)data.get(15);
    // The flag is inverted: "Y" in column 15 turns removeMessages off. Any other value, including
    // blank, turns it on.
    if(str != null && str.equals("Y"))
      eAcct.setRemoveMessages(false);
    else
      eAcct.setRemoveMessages(true);

    str = (String)data.get(16);
    // Unlike column 15, "Y" in column 16 turns deleteRemoteMessage on directly.
    if(str != null && str.equals("Y"))
      eAcct.setDeleteRemoteMessage(true);
    else
      eAcct.setDeleteRemoteMessage(false);

    // make other preferences a default value
    eAcct.setIsActive(true);
    eAcct.setRequestReceipt(false);
    eAcct.setRequestRead(false);
    eAcct.setRequestDelete(false);
    eAcct.setIsListAddress(false);
    eAcct.setModeratedList(false);

    eAcct.insert();
  }
}
