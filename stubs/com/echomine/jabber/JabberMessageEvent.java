// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberMessageEvent.
package com.echomine.jabber;

public class JabberMessageEvent {

    private JabberMessage message;

    JabberMessageEvent(JabberMessage message) {
        this.message = message;
    }

    public JabberMessage getMessage() {
        return message;
    }

    public int getMessageType() {
        return message.getMessageType();
    }
}
