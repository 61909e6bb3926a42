// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberMessage, base of the stanzas.
package com.echomine.jabber;

import org.jivesoftware.smack.packet.Stanza;

public class JabberMessage {

    private int messageType;
    private String type;
    private String from;
    private String to;
    Stanza stanza;

    JabberMessage(int messageType, String type) {
        this.messageType = messageType;
        this.type = type;
    }

    // 12 roster IQ, 3 chat message, 2 presence
    public int getMessageType() {
        return messageType;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String encode() {
        return stanza == null ? "" : stanza.toXML().toString();
    }
}
