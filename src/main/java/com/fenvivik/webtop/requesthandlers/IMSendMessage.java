/*
 * Sends one chat message typed in the input frame. It uses the profile mapped to THREAD_ID, or the
 * primary profile when none is mapped. It builds a Jabber chat message from that profile's JID to
 * RECEIVER, sends it over the profile's open session and records it through
 * IMChatTask.addIMMessage. It then returns the input box template, with receiver and threadID in
 * the context so the reloaded box stays on its thread.
 */
package com.fenvivik.webtop.requesthandlers;

import com.echomine.jabber.JabberChatMessage;
import com.echomine.jabber.JabberConnection;
import com.echomine.jabber.JabberSession;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;
import com.fenvivik.webtop.services.tasks.IMChatTask;

/**
* <pre>
* 
* This sends a message to the appropriate MessageThread
* </pre>
*/
public class IMSendMessage extends TopRequestHandler implements ContextRequestHandler {
	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate = null;
		
		String message=userContext.request.getParameter("MESSAGE");
		String receiver=userContext.request.getParameter("RECEIVER");
		String threadID=userContext.request.getParameter("THREAD_ID");
		
		userContext.context.put("receiver", receiver);
		userContext.context.put("threadID",threadID);
		
		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");
		ImProfile profile = thisAccount.getProfileByThreadID(threadID);
		if(profile==null) {
			profile = thisAccount.getPrimaryProfile();
		}
		IMJabberUser mainUser = profile.getJabberUser();
		JabberSession jsession = mainUser.getJabberSession();
		
		try {

			JabberChatMessage msg = new JabberChatMessage("chat");
			msg.setTo(receiver);
			msg.setFrom(mainUser.getJID().toString());
			msg.setBody(message);
			// use the existing thread ID, or generate a new one
			if(threadID!=null && threadID.length()>0) {
				msg.setThreadID(threadID);
			} else {
				// A message without a thread ID gets a newly generated one before it is sent.
				msg.setThreadID(JabberChatMessage.generateThreadID());
			}

			JabberConnection jconn = jsession.getConnection();
			jconn.send(msg);
			// The message is recorded only after send returns. A send failure skips the recording
			// and reaches the caller as a RequestException.
			IMChatTask.addIMMessage(thisAccount,msg,mainUser);

			tmplate="/im/input_box.vm";

		} catch (Exception e) {
			throw new RequestException("Error in IMSendMessage: "+e.toString());
		}
		return tmplate;
	}
}
