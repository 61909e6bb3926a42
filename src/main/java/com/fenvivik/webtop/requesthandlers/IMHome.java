/*
 * Builds the IM home page. It collects the roster contacts of every IM profile of the logged-in
 * account into one list and puts that list and the profiles into the context for /im/home.vm.
 * IMAuthentication and IMPresenceHandler end by calling execute here, so the page they return
 * shows the roster after their change.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.im.IMRosterItem;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
* <pre>
* 
* displays home page for IM
*
* Uses:
*	"profiles" -> the IM profiles of this account
*	"contacts" -> a list of roster contacts of all profiles
* </pre>
*/
public class IMHome extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		Account thisAccount = (Account)userContext.session.getAttribute("ACCOUNT");
		ArrayList profiles = thisAccount.getIMProfiles();
		ImProfile profile = null;
		ArrayList contacts = new ArrayList();
		for(int i=0; i < profiles.size(); i++) {
			profile=(ImProfile)profiles.get(i);
			contacts.addAll(getAllContacts(profile));
		}
		userContext.context.put("profiles", profiles);
		userContext.context.put("contacts",contacts);
		
		return "/im/home.vm";
	}
	
	public static ArrayList getAllContacts(ImProfile profile) {
		ArrayList contacts = new ArrayList();
		IMJabberUser user = null;
		HashMap roster = null;
		user = profile.getJabberUser();
		// A profile with no Jabber user contributes no contacts; logging off sets it to null.
		// Roster entries are copied in the HashMap's iteration order, which is not defined.
		if(user != null) {
			roster = user.getRoster();
			if(roster != null && roster.size() > 0) {
				Iterator it = roster.values().iterator();
				while(it.hasNext()) {
					IMRosterItem ritem = (IMRosterItem)it.next();
					contacts.add(ritem);
				}
			}
		}
		return contacts;
	}
}
