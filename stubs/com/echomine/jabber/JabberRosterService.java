// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberRosterService.
package com.echomine.jabber;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class JabberRosterService {

    private JabberSession session;

    JabberRosterService(JabberSession session) {
        this.session = session;
    }

    // the roster result reaches the message listeners as a RosterIQMessage
    public void requestRosterList(boolean wait) throws Exception {
        if (wait) {
            IQ result = session.conn.sendIqRequestAndWaitForResponse(new RosterPacket());
            session.deliver(result);
        } else {
            session.conn.sendIqRequestAsync(new RosterPacket()).onSuccess(session::deliver);
        }
    }
}
