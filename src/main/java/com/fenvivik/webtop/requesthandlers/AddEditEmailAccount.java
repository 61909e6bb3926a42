/*
 * Dispatches on the ACTION parameter to show the add form, insert a new email account built from
 * the request, show the edit form, or update an existing account. Edit and update first load the
 * stored record and compare its owner with the session account. After an insert or update, the
 * email options page from EmailOptions is returned and refreshFolders is set for it. Every
 * exception, including the authorization RequestException thrown inside the try, is logged and
 * printed, and the caller then gets a null template.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

/**
 * The AddEditEmailAccount class controls the process of adding, editing, and updating email accounts.
 */
public class AddEditEmailAccount extends TopRequestHandler implements ContextRequestHandler {

    /**
     * Process the user's request to view, add, or edit an email account.
     *
     * @param userContext The UserContext object containing the information about user's request.
     *
     * @return String The Velocity template to process (or redirect)
     *
     * @throws RequestException If an error occurs.
     */
    public String execute(UserContext userContext) throws RequestException
     {
        // Stays null for an unknown ACTION or after an error.
        String tmplate = null;

        Account account = (Account)userContext.session.getAttribute("ACCOUNT");

        // get action from passed in parameter
        String action = userContext.request.getParameter("ACTION");

        try {


            // A missing ACTION throws here and is handled by the catch below.
            if (action.equals("ADD_NEW")) {

                tmplate = "/email/addAccount.vm";

            } else if (action.equals("INSERT")) {

                EmailAccount acct = populateObject(userContext, account);

                // The count is taken before the insert, so only the account's first email account
                // is forced to primary, overriding whatever PRIMARY_ACCOUNT gave.
                if (EmailAccount.getNumAccounts(account.getAccountID()) == 0)
                    acct.setPrimaryAccount(true);

                acct.insert();

                // The options page is rendered first; refreshFolders is put into the context
                // afterwards, still in time for that template.
                tmplate =  new EmailOptions().execute(userContext);

                userContext.context.put("refreshFolders", "y");

            } else if (action.equals("EDIT")) {

                EmailAccount eAccount = EmailAccount.read(
                    Integer.parseInt(userContext.request.getParameter("EMAIL_ACCOUNT_ID")));

                // The RequestException thrown here is caught by this method's own catch, so the
                // caller receives null and the message goes to the error log.
                if (eAccount == null || eAccount.getAccountID() != account.getAccountID())
                    throw new RequestException("You are not authorized to edit this email account!");

                userContext.context.put("eAccount", eAccount);

                tmplate = "/email/editAccount.vm";

            } else if (action.equals("UPDATE")) {

                EmailAccount acct = populateObject(userContext, account);

                // The owner is checked on the stored record found by the submitted ID, because
                // populateObject always stamps the session account's ID onto acct, so checking
                // acct itself would always match.
                EmailAccount eAccount = EmailAccount.read(acct.getEmailAccountID());
                if (eAccount == null || eAccount.getAccountID() != account.getAccountID())
                    throw new RequestException("You are not authorized to update this email account!");

                acct.update();

                tmplate =  new EmailOptions().execute(userContext);

                userContext.context.put("refreshFolders", "y");

            }

        } catch (Exception e) {
            // Errors are not rethrown; they go to both the service error log and standard output.
            String err = "Exception in AddEditEmailAccount: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }

        return tmplate;
    }

    /**
     * Populate an EmailAccount object with values from the request.
     *
     * @param userContext The UserContext object containing the information about user's request.
     * @param account The Account the email account belongs to.
     * @return The populated EmailAccount object.
     */
    private EmailAccount populateObject(UserContext userContext,
                                        Account account) {
        // Builds a new EmailAccount from request parameters, with the owner always taken from the
        // session account rather than the request.
        EmailAccount acct = new EmailAccount();
        // EMAIL_ACCOUNT_ID is absent on an insert, so the object keeps its default ID.
        if (userContext.request.getParameter("EMAIL_ACCOUNT_ID") != null)
            acct.setEmailAccountID(Integer.parseInt(userContext.request.getParameter("EMAIL_ACCOUNT_ID")));

        acct.setAccountID(account.getAccountID());
        acct.setName(userContext.request.getParameter("NAME"));
        acct.setEmailAddress(userContext.request.getParameter("EMAIL_ADDRESS"));
        acct.setUsername(userContext.request.getParameter("USERNAME"));
        acct.setPassword(userContext.request.getParameter("PASSWORD"));
        acct.setFirstname(userContext.request.getParameter("FIRSTNAME"));
        acct.setLastname(userContext.request.getParameter("LASTNAME"));

        acct.setAccountType(userContext.request.getParameter("ACCOUNT_TYPE"));

        // A missing ACCOUNT_TYPE throws here; types other than "P" and "I" get no incoming server
        // settings.
        if (acct.getAccountType().equals("P")) {
            acct.setPop3Server(userContext.request.getParameter("POP3_SERVER"));
            acct.setPop3Port(userContext.request.getParameter("POP3_PORT"));

            // The flag is inverted: a true REMOVE_MSGS value means messages are left on the
            // server, so removeMessages is set false. A missing value is first replaced with "N".
            String removeMsgs =
                    userContext.request.getParameter("REMOVE_MSGS");
            if (removeMsgs == null) removeMsgs="N";

            boolean leaveMsgs =
                    StrLib.stringToBoolean(removeMsgs);

            if (leaveMsgs)
                acct.setRemoveMessages(false);
            else
                acct.setRemoveMessages(true);

            acct.setDeleteRemoteMessage(StrLib.stringToBoolean(
                userContext.request.getParameter("DELETE_REMOTE_MSGS")));

            acct.setIsListAddress(StrLib.stringToBoolean(
                userContext.request.getParameter("IS_LIST_ADDRESS")));

            acct.setModeratedList(StrLib.stringToBoolean(
                userContext.request.getParameter("MODERATED_LIST")));

        } else if (acct.getAccountType().equals("I")) {
            // IMAP server and port are stored through the same pop3 setters.
            acct.setPop3Server(userContext.request.getParameter("IMAP_SERVER"));
            acct.setPop3Port(userContext.request.getParameter("IMAP_PORT"));
        }

        acct.setSmtpServer(userContext.request.getParameter("SMTP_SERVER"));
        acct.setSmtpPort(userContext.request.getParameter("SMTP_PORT"));

        acct.setPrimaryAccount(StrLib.stringToBoolean(
                    userContext.request.getParameter("PRIMARY_ACCOUNT")));

        acct.setSignature(userContext.request.getParameter("SIGNATURE"));

        acct.setRequestReceipt(StrLib.stringToBoolean(
            userContext.request.getParameter("REQUEST_RECEIPT")));

        acct.setRequestRead(StrLib.stringToBoolean(
            userContext.request.getParameter("REQUEST_READ")));

        acct.setRequestDelete(StrLib.stringToBoolean(
            userContext.request.getParameter("REQUEST_DELETE")));

        return acct;
    }
}
