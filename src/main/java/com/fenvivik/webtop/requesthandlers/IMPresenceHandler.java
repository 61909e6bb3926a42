/*
 * Answers pending IM subscription requests. The request names the contact, the receiving JID and
 * an action. processSubscriptionRequest accepts or denies each queued presence from that contact
 * through the receiving profile's presence service. Queued presences live in
 * WebtopUpdater.sessionInfo under PRESENCE, keyed by account ID, and each is removed once
 * answered. The IM home page is then rendered again.
 */
package com.fenvivik.webtop.requesthandlers;

import com.echomine.jabber.JabberPresenceMessage;
import com.echomine.jabber.JabberPresenceService;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;
import com.fenvivik.webtop.services.tasks.WebtopUpdater;

import java.util.ArrayList;
import java.util.Hashtable;

/**
* <pre>
* 
* Handles IM presences Accept/Deny
* </pre>
*/
public class IMPresenceHandler extends TopRequestHandler implements ContextRequestHandler {
	
	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String from = userContext.request.getParameter("CONTACT");
		String to = userContext.request.getParameter("TO_JID");
		String accept = userContext.request.getParameter("ACTION");
		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT"); 
		
		try {
			processSubscriptionRequest(thisAccount, from, to, accept);
		} catch (Exception e) {
			throw new RequestException("Error in PresenceHandler: "+e.toString());
		}
		return new IMHome().execute(userContext);
	}
	
	public static void processSubscriptionRequest(Account thisAccount, String from, String to, String accept) throws Exception {
		System.out.println("processing subscription request... to="+to+" | from="+from+" | accept="+accept);
		Hashtable acctInfo = (Hashtable)WebtopUpdater.sessionInfo.get(new Integer(thisAccount.getAccountID()));
		System.out.println("IMP 1.");
		// If there is no session info, no queued presence list or no profile for the target JID,
		// the method returns quietly, so the home page is shown unchanged.
		if(acctInfo==null) {
			return;
		}
		System.out.println("IMP 2.");
		ArrayList presences = (ArrayList)acctInfo.get("PRESENCE");
		if(presences==null) {
			return;
		}
		System.out.println("IMP 3.");
		ImProfile profile=thisAccount.getProfileByJID(to);
		System.out.println("IMP 3.1");
		if(profile==null) {
			return;
		}
		System.out.println("IMP 4.");
		JabberPresenceMessage pMsg=null;
		JabberPresenceService pService=profile.getJabberUser().getPresenceService();
		System.out.println("IMP 5.");
		for(int i=0;i<presences.size();i++) {
			System.out.println("IMP 6.");
			pMsg=(JabberPresenceMessage)presences.get(i);
			System.out.println("comparing :"+pMsg.getFrom()+": and :"+from+":");
			if(pMsg.getFrom().equals(from)) {
				// Any ACTION other than ACCEPT denies the subscription.
				if(accept.equals("ACCEPT")) {
					pService.acceptSubscribe(pMsg);
				} else {
					pService.denySubscribe(pMsg);
				}
				System.out.println(" - removing presence index "+i);
				// Stepping i back after a removal makes the loop check the element that shifted
				// into slot i. For presences [a, b, a] and from a, both copies of a are answered
				// and [b] remains.
				presences.remove(i);
				// the next presence has moved into index i
				i--;
			}
		}
		acctInfo.put("PRESENCE", presences);
	}
}
