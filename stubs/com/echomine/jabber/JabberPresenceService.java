// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberPresenceService.
package com.echomine.jabber;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jxmpp.jid.impl.JidCreate;

public class JabberPresenceService {

    private JabberSession session;

    JabberPresenceService(JabberSession session) {
        this.session = session;
    }

    public void setToAvailable(String status, String show) throws Exception {
        PresenceBuilder b = session.conn.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.available)
            .setStatus(status);
        if (show != null)
            b.setMode(Presence.Mode.fromString(show));
        session.conn.sendStanza(b.build());
    }

    public void acceptSubscribe(JabberPresenceMessage msg) throws Exception {
        send(msg.getFrom(), Presence.Type.subscribed);
    }

    public void denySubscribe(JabberPresenceMessage msg) throws Exception {
        send(msg.getFrom(), Presence.Type.unsubscribed);
    }

    private void send(String to, Presence.Type type) throws Exception {
        session.conn.sendStanza(session.conn.getStanzaFactory().buildPresenceStanza()
            .to(JidCreate.from(to))
            .ofType(type)
            .build());
    }
}
