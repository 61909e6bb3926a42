// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberSession, one XMPPTCPConnection.
package com.echomine.jabber;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;

public class JabberSession {

    JabberContext context;
    XMPPTCPConnection conn;
    // thread last used towards each peer (bare JID), for its replies that carry no thread
    Map<String, String> peerThreads = new ConcurrentHashMap<String, String>();
    private List<JabberMessageListener> listeners = new CopyOnWriteArrayList<JabberMessageListener>();
    private IQRequestHandler rosterPush;
    private JabberConnection connection = new JabberConnection(this);
    private JabberUserService userService = new JabberUserService(this);
    private JabberRosterService rosterService = new JabberRosterService(this);
    private JabberPresenceService presenceService = new JabberPresenceService(this);

    static {
        // its JNDI lookup fails under a web app class loader; the host is resolved by InetAddress instead
        SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smack.util.dns.javax.JavaxResolver");
    }

    JabberSession(JabberContext context) {
        this.context = context;
    }

    public void connect(String host, int port) throws Exception {
        XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(context.username, context.password)
            .setXmppDomain(context.server)
            .setHostAddress(InetAddress.getByName(host))
            .setPort(port)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        if (context.resource != null)
            b.setResource(context.resource);
        conn = new XMPPTCPConnection(b.build());
        // subscribe requests are answered by the user, not by Smack
        Roster.getInstanceFor(conn).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // roster pushes never reach stanza listeners: pass them on from Smack's own handler
        rosterPush = conn.registerIQRequestHandler(new AbstractIqRequestHandler(RosterPacket.ELEMENT,
                RosterPacket.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.sync) {
            public IQ handleIQRequest(IQ iq) {
                IQ reply = rosterPush.handleIQRequest(iq);
                deliver(iq);
                return reply;
            }
        });
        conn.addSyncStanzaListener(this::deliver, new OrFilter(MessageWithBodiesFilter.INSTANCE, StanzaTypeFilter.PRESENCE));
        conn.connect();
    }

    public void disconnect() {
        if (conn != null)
            conn.disconnect();
    }

    public JabberConnection getConnection() {
        return connection;
    }

    public JabberUserService getUserService() {
        return userService;
    }

    public JabberRosterService getRosterService() {
        return rosterService;
    }

    public JabberPresenceService getPresenceService() {
        return presenceService;
    }

    public void addMessageListener(JabberMessageListener listener) {
        listeners.add(listener);
    }

    void deliver(Stanza st) {
        JabberMessageEvent event = new JabberMessageEvent(wrap(st));
        for (JabberMessageListener l : listeners)
            l.messageReceived(event);
    }

    private JabberMessage wrap(Stanza st) {
        JabberMessage m;
        if (st instanceof Message) {
            Message msg = (Message) st;
            JabberChatMessage chat = new JabberChatMessage(msg.getType() == null ? "normal" : msg.getType().name());
            chat.setBody(msg.getBody());
            String thread = msg.getThread();
            if (thread == null)
                thread = peerThreads.get(bare(msg.getFrom()));
            if (thread == null)
                thread = UUID.nameUUIDFromBytes((bare(msg.getTo()) + " " + bare(msg.getFrom()))
                        .getBytes(StandardCharsets.UTF_8)).toString();
            chat.setThreadID(thread);
            m = chat;
        } else if (st instanceof Presence) {
            Presence p = (Presence) st;
            m = new JabberPresenceMessage(p.getType() == null ? "available" : p.getType().name());
        } else {
            RosterIQMessage r = new RosterIQMessage(((IQ) st).getType().name());
            for (RosterPacket.Item it : ((RosterPacket) st).getRosterItems())
                r.items.add(new RosterItem(it.getJid().toString(), it.isSubscriptionPending() ? "subscribe" : null,
                        it.getItemType().name()));
            m = r;
        }
        m.setFrom(st.getFrom() == null ? null : st.getFrom().toString());
        m.setTo(st.getTo() == null ? null : st.getTo().toString());
        m.stanza = st;
        return m;
    }

    static String bare(Jid jid) {
        return jid == null ? "" : jid.asBareJid().toString();
    }
}
