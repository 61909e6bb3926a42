package com.fenvivik.webtop.requesthandlers;

import com.echomine.jabber.JID;
import com.echomine.jabber.Jabber;
import com.echomine.jabber.JabberContext;
import com.echomine.jabber.JabberRosterService;
import com.echomine.jabber.JabberSession;
import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.im.IMJabberUser;
import com.fenvivik.webtop.im.IMMessageListener;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.ImProfile;

import java.util.ArrayList;

/**
* <pre>
* 
* Used for logging IM profiles in and out. When logged in, sets the session attribute 
* "LOGGED_IN_IM" to "1".
* </pre>
*/
public class IMAuthentication extends TopRequestHandler implements ContextRequestHandler {

	/* (non-Javadoc)
	 * @see com.voightlib.servlets.ContextRequestHandler#execute(com.voightlib.servlets.UserContext)
	 */
	public String execute(UserContext userContext) throws RequestException {
		String tmplate = null;
		
		String action = userContext.request.getParameter("ACTION");
		String id = userContext.request.getParameter("ID");
		ImProfile profile = null;
		Account thisAccount = (Account) userContext.session.getAttribute("ACCOUNT");

		try {
			if(action.equals("LOGIN")) {
				int profileID = Integer.parseInt(id);
				profile = thisAccount.getProfile(profileID);
				//log user into the Jabber IM server
				String errMsg = loginJabberServer(userContext, thisAccount, profile);
				if(errMsg==null) {
					profile.setIsLoggedIn(true);
					thisAccount.updateProfile(profile);
				} else {
					userContext.context.put("loginError", errMsg);
				}
				tmplate = new IMHome().execute(userContext);

			} else if(action.equals("LOGOUT")) {
				int profileID = Integer.parseInt(id);
				profile = thisAccount.getProfile(profileID);
				//log user out of the Jabber IM server
				String errMsg = logoffJabberServer(userContext, profile);
				if(errMsg==null) {
					profile.setIsLoggedIn(false);
					thisAccount.updateProfile(profile);
				} else {
					userContext.context.put("logoutError", errMsg);
				}
				tmplate = new IMHome().execute(userContext);

			}

		} catch (Exception e) {
			throw new RequestException("Error in IMAuthentication: "+e.toString());
		}

		return tmplate;
	}

	
	/**
	 *  This static routine is used both by the Login button from the IM Services page and also when someone
	 *  starts a new message with a profile that is not currently logged into IM.
	 * 
	 * @param userContext
	 * @param thisAccount
	 * @param profile
	 * @return an error message, or null if the login succeeded
	 */
	public static String loginJabberServer(UserContext userContext, Account thisAccount, ImProfile profile) {
		String errorMsg=null;
		JabberSession session = null;

		try {
			JabberContext context = new JabberContext(profile.getUsername(), profile.getPassword(), profile.getServerName());
			context.setResource(profile.getImResource());
			Jabber jabber = new Jabber();
			session = jabber.createSession(context);
			session.connect(profile.getServerName(), Integer.parseInt(profile.getPort()));
			// if connecting worked, then login and get roster
			session.getUserService().login();
			
			/*  if we successfully logged in, then we have a JabberSession we can use.  So, first we
			*  create an IMJabberUser for our user.
			*/
			IMJabberUser jabberUser=new IMJabberUser();
			jabberUser.setJID(new JID(profile.getUsername(), profile.getServerName(), profile.getImResource()));
			jabberUser.setJabberSession(session);
			
			/*  Now we create an IMMessageListener.  This object checks for messages and makes sure that
			*  the intended MessageThread gets the message.
			*/
			IMMessageListener wml = new IMMessageListener(thisAccount, jabberUser);
	
			//set the listener we created above
			session.addMessageListener(wml);

			// request inital roster update
			JabberRosterService rosterService = session.getRosterService();
			rosterService.requestRosterList(true);

			// set to available status
			session.getPresenceService().setToAvailable(null, null);

			//set our ImProfile to point to our new IMJabberUser
			profile.setJabberUser(jabberUser);

			userContext.session.setAttribute("LOGGED_IN_IM", "1");
			profile.setIsLoggedIn(true);

		} catch(Exception e) {
			errorMsg="There was an error logging into the Jabber server: "+e.toString();
			if(session!=null)
				session.disconnect();
		}
		
		return errorMsg;
	}

	
	public static String logoffJabberServer(UserContext userContext, ImProfile p) {
		String errorMsg = null;
		try {
			IMJabberUser imju = p.getJabberUser();
			if(imju==null)
				return null;  // assumes we are already logged out
			JabberSession session = imju.getJabberSession();
			if(session==null)
				return null;  // assumes we are already logged out
			session.disconnect();
			session=null;
			imju=null;
			p.setJabberUser(null);
			p.setIsLoggedIn(false);
			// now we check to make sure this is our only active profile before we can remove the session attribute
			Account account = (Account) userContext.session.getAttribute("ACCOUNT");
			ArrayList profiles = account.getIMProfiles();
			boolean isLoggedIn = false;
			ImProfile imp = null;
			if(profiles != null && profiles.size() > 0) {
				for(int i=0; i < profiles.size(); i++) {
					imp = (ImProfile)profiles.get(i);
					if(imp.isLoggedIn()) {
						isLoggedIn = true;
						break;
					}
				}
			}
			if(!isLoggedIn)
				userContext.session.removeAttribute("LOGGED_IN_IM");
		} catch(Exception e) {
			errorMsg = "There was an error logging out of the Jabber server: "+e.toString();
		}
		return errorMsg;
	}
}
