/*
 * Serves one polling request per call and writes pending client commands as plain text, with POST
 * handled exactly like GET. Without a TYPE parameter it uses the session's ACCOUNT, or the account
 * read by the numeric AID parameter, and writes WebtopUpdater's output for it. TYPE "IM" writes
 * IMChatTask's update for THREAD_ID, and TYPE "PRESENCE" passes FROM, TO and ACCEPT to
 * IMPresenceHandler and writes an empty line.
 */
package com.fenvivik.webtop.servlets;

import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.requesthandlers.IMPresenceHandler;
import com.fenvivik.webtop.services.tasks.IMChatTask;
import com.fenvivik.webtop.services.tasks.WebtopUpdater;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebtopUpdate extends HttpServlet {
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Passing true creates a session when none exists, so sess is never null here; a fresh
        // session simply has no ACCOUNT attribute.
        HttpSession sess = req.getSession(true);
        Account account = (Account) sess.getAttribute("ACCOUNT");
        String commands = null;
        String updateType = req.getParameter("TYPE");
        String accountID = req.getParameter("AID");
        try {
            if (updateType == null) {
                // fall back to the account ID passed in when the session
                // holds no account
                if (account == null && accountID != null) {
                    account = Account.read(Integer.parseInt(accountID));
                }
                if (account != null) {
                    commands = WebtopUpdater.updateRequest(account, sess);
                }
            } else {
                if (updateType.equals("IM")) {
                    // The IM branch takes the account from the session only; AID is not consulted,
                    // so account may be null here.
                    commands = IMChatTask.IMChatUpdateRequest(account, req.getParameter("THREAD_ID"));
                } else if (updateType.equals("PRESENCE")) {
                    IMPresenceHandler.processSubscriptionRequest(account,
                            req.getParameter("FROM"),
                            req.getParameter("TO"),
                            req.getParameter("ACCEPT"));
                    commands = "";
                }
            }
            PrintWriter pw = res.getWriter();
            // commands stays null for an unrecognised TYPE, or when no account was found, and then
            // the body is empty.
            if (commands != null) pw.println(commands);

            pw.flush();
            pw.close();
        } catch (Exception e) {
            // A non-numeric AID throws NumberFormatException; like every failure here it is only
            // printed, and nothing is written to the response.
            System.out.println("Exception in WebtopUpdate: " + e.toString());
        }
    }
}
