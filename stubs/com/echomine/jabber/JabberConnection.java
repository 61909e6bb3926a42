// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberConnection (sends messages).
package com.echomine.jabber;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class JabberConnection {

    private JabberSession session;

    JabberConnection(JabberSession session) {
        this.session = session;
    }

    public void send(JabberMessage msg) throws Exception {
        JabberChatMessage chat = (JabberChatMessage) msg;
        Jid to = JidCreate.from(chat.getTo());
        Message m = session.conn.getStanzaFactory().buildMessageStanza()
            .to(to)
            .ofType(Message.Type.fromString(chat.getType()))
            .setBody(chat.getBody())
            .setThread(chat.getThreadID())
            .build();
        session.conn.sendStanza(m);
        session.peerThreads.put(JabberSession.bare(to), chat.getThreadID());
        chat.stanza = m;
    }
}
