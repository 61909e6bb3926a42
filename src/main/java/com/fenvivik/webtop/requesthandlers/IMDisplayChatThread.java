/*
 * Renders the stored history of one chat thread when its window opens. The profile mapped to
 * THREAD_ID on the account supplies a Jabber user, and that user supplies the MessageThread. Each
 * stored message becomes one HTML line, and the lines go into the context as existingMessages for
 * /im/initialMsg.vm. If no profile is mapped to the thread, the template is still returned, just
 * without existingMessages.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.im.IMJabberMessage;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.im.MessageThread;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

import java.util.ArrayList;

/**
* <pre>
* 
* This displays existing messages of a thread when it is started
* </pre>
*/
public class IMDisplayChatThread extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate = "/im/initialMsg.vm";
		
		String threadID=userContext.request.getParameter("THREAD_ID");
		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");
		
		ImProfile profile = thisAccount.getProfileByThreadID(threadID);
		
		System.out.println(" - IN IMDisplayChatThread | threadID = "+threadID);
		
		if(profile==null) {
			System.out.println(" ...profile is null...");
		}	else {
			System.out.println(" ...profile is NOT null...");
		}
		
		if(profile!=null) {
			System.out.println("chat thread 1.");
			IMJabberUser ju=profile.getJabberUser();
			System.out.println("chat thread 2.");
			String thisUsername=ju.getJID().getUsername();
			System.out.println("chat thread 3.");
			IMJabberMessage msg=null;
			MessageThread mt=ju.getMessageThread(threadID);
			ArrayList msgs=mt.getMessages();
			
			System.out.println("chat thread 4.");

			String msgType=null;
			StringBuffer msgThreadString=new StringBuffer();
			
			System.out.println("chat thread 5.");

			for(int i=0;i<msgs.size();i++) {
				msg=(IMJabberMessage)msgs.get(i);
				// Messages whose sender has this profile's own username get the im_sender CSS
				// class and all others get im_receiver, so the template can style the two sides
				// differently.
				if(msg.getSender().getUsername().equals(thisUsername))
					msgType="im_sender";
				else
					msgType="im_receiver";
				
				// Each line shows the sender, a bracketed timestamp, then the escaped body, and
				// ends in a line break. For example, a body of a<b appears as a&lt;b.
				msgThreadString.append("<span class=\"")
					.append(msgType)
					.append("\">")
					.append(msg.getSender().getUsername())
					.append("</span> <span class=\"im_timestamp\">[")
					.append(DateFormatter.dateFormat(msg.getReceiveTime(),"hh:mm:ss"))
					.append("]</span> ")
					.append(escapeHtml(msg.getMessage().getBody()))
					.append("<br/>\n");
			}
				
				
			System.out.println("msgThreadString = "+msgThreadString);
			userContext.context.put("existingMessages", msgThreadString.toString());
		}

		return tmplate;	
	}

	// message bodies come from other users, so they are escaped before going into the HTML
	private static String escapeHtml(String text) {
		// Replaces &, <, >, double quote and single quote with entities, one input character at a
		// time, so an ampersand is never escaped twice. For example, Tom & "Jo" becomes Tom &amp;
		// &quot;Jo&quot;. Null is returned as null.
		if(text==null)
			return null;
		StringBuffer out=new StringBuffer(text.length());
		for(int i=0;i<text.length();i++) {
			char c=text.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
