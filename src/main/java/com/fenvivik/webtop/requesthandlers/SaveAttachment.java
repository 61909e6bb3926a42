package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.WebfilesFile;
import com.fenvivik.webtop.people.Account;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.mail.Part;

/**
 * Description: This RequestHandler saves an attachment in an Email message
 * to the Webfiles.  The contents of the attachment are retrieved, and then
 * a new WebfilesFile entry is made for the data.
 */
public class SaveAttachment extends TopRequestHandler implements ContextRequestHandler
{
	private static final 	int		READ_BLOCK_SIZE = 10*1024;

	/**
	 * <p>Description: This method executes the RequestHandler.
	 *
	 * @param userContext All of the user's data and information contained in the UserContext object.
	 */
	public String execute(UserContext userContext) throws RequestException
	{
		Account					account = (Account)userContext.session.getAttribute("ACCOUNT");
		int						elementID = Integer.parseInt(userContext.request.getParameter("ID"));
		String					file = userContext.request.getParameter("FILE");

		try {
			Email					email = new Email();
			email.setElementID(elementID);
			email.read();
			if (email.getAccountID() != account.getAccountID()) {
				throw new RequestException("Email " + elementID + " does not belong to the account");
			}
			Part					messagePart = Email.createMimeMessage(elementID);
			Part					bp = ReadAttachment.findAttachment(messagePart, file);

			if (bp != null) {
				byte[] data = bp.getInputStream().readAllBytes();    // the decoded size, not the encoded one of getSize
				InputStream inStream = new ByteArrayInputStream(data);
				SaveAttachment.saveToWebfiles(account, file, data.length, inStream);
				inStream.close();
				userContext.context.put("popMessage", file + " saved to the root directory of the webfiles.");
			} else {
				System.out.println("ERROR: attachment not found... :(");
			}
		} catch (Exception e) {
			String	err = "Exception in SaveAttachment: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		return new ReadEmail().execute(userContext);
	}

	public static void saveToWebfiles(Account acct, String filename, int size, InputStream is) throws Exception
	{
		ElementType			e = null;

		int indx = filename.lastIndexOf('.');
		if (indx != -1) {
			String extension = filename.substring(indx + 1);
			e = ElementType.getElementType(extension);
		} else {	// No extension, use the default element type
			e = ElementType.read(ElementType.UNKNOWN_TYPE);
		}

		WebfilesFile w = new WebfilesFile();
		Folder f = Folder.readFolderByName(acct.getAccountID(), "Webfiles");
		w.setFolderID(f.getFolderID());
		w.setElementType(e);
		w.setAccountID(acct.getAccountID());
		w.setName(filename);
		w.setElementSize(size);
		w.setElementDate(new Date());
		w.setSender(acct.getUsername());

		w.insert(is);
	}
		
}
