// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JID (user@server/resource).
package com.echomine.jabber;

import com.echomine.common.ParseException;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class JID {

    private String username;
    private String server;
    private String resource;

    public JID(String jid) throws ParseException {
        try {
            Jid j = JidCreate.from(jid);
            username = j.getLocalpartOrNull() == null ? null : j.getLocalpartOrNull().toString();
            server = j.getDomain().toString();
            resource = j.getResourceOrNull() == null ? null : j.getResourceOrNull().toString();
        } catch (Exception e) {
            throw new ParseException("Invalid JID \"" + jid + "\": " + e.getMessage());
        }
    }

    public JID(String username, String server, String resource) {
        this.username = username;
        this.server = server;
        this.resource = resource;
    }

    public String getUsername() {
        return username;
    }

    public String getJIDWithoutResource() {
        return username == null ? server : username + "@" + server;
    }

    public String toString() {
        return resource == null ? getJIDWithoutResource() : getJIDWithoutResource() + "/" + resource;
    }
}
