// Stand-in for the echomine Jabber client over Smack: the user service of a JabberSession (login, registration).
package com.echomine.jabber;

import java.util.HashMap;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

public class JabberUserService {

    private JabberSession session;

    JabberUserService(JabberSession session) {
        this.session = session;
    }

    public void login() throws Exception {
        session.conn.login();
    }

    public void register(String server, HashMap fields) throws Exception {
        AccountManager am = AccountManager.getInstance(session.conn);
        am.sensitiveOperationOverInsecureConnection(true);
        am.createAccount(Localpart.from((String) fields.get("username")), (String) fields.get("password"));
    }
}
