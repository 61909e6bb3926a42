package com.fenvivik.webtop.requesthandlers;

import com.echomine.jabber.JID;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.im.MessageThread;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

/**
* <pre>
*
* This creates a new message thread
* </pre>
*/
public class IMNewMessage extends TopRequestHandler implements ContextRequestHandler {
	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate = null;
		String action = userContext.request.getParameter("ACTION");
		String threadID=userContext.request.getParameter("THREAD_ID");
		String receiver=userContext.request.getParameter("RECEIVER");

		userContext.context.put("receiver", receiver);

		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");
		ImProfile profile = null;
		
		/*  If we're not logged in, then log us in automatically.
		 * 	An existing threadID should have an associated profile,
		 *  but if we didn't start this chat then losing our threadID table 
		 *  (which is in memory for now) means we don't know which profile
		 *  previously initiated the thread...so we use our primary account.
		 */
		if(threadID==null) {
			profile = thisAccount.getPrimaryProfile();
		} else {
			profile = thisAccount.getProfileByThreadID(threadID);
			if(profile==null) {
				profile = thisAccount.getPrimaryProfile();
			}
		}

		if(!profile.isLoggedIn()) {
			String error = IMAuthentication.loginJabberServer( userContext, thisAccount, profile );
			if(error!=null) {
				throw new RequestException("Error logging in to Jabber server \""+profile.getServerName()+"\": "+error);
			}
		}

		if(action==null) {
			/*
			 *  This is an existing thread or new thread...so we are starting a new chat.  
			 *  We must return the chatbox, inputbox, and threadbox...therefore, we
			 *  return the msg_frames page with the threadID so that the HTML frames
			 *  do the work for us.
			 */
	
			IMJabberUser thisUser = profile.getJabberUser();
	
			try {
				MessageThread thread=null;

				//check if the threadID the client sent is a valid thread (it should be)
				//if its valid, just use the thread, otherwise we'll make a new one.
				if(threadID!=null && threadID.length()>0)
					thread=thisUser.getMessageThread(threadID);
				if(thread==null) {
					thread=new MessageThread(thisUser.getJID(), new JID(receiver));
					thisUser.addMessageThread(thread);
				}
				thisAccount.addThreadProfileMap(thread.getThreadID(), profile);
	
				userContext.context.put("threadID", thread.getThreadID());
				tmplate="/im/msg_frames.vm";
	
			} catch (Exception e) {
				throw new RequestException("Error in NewInstantMsg: "+e.toString());
			}
		} else if(action.equals("CHAT")) {
			userContext.context.put("threadID", threadID);
			tmplate="/im/chat_box.vm";
		} else if(action.equals("INPUT")) {
			userContext.context.put("threadID", threadID);
			tmplate="/im/input_box.vm";
		}
		return tmplate;
	}
}
