// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberPresenceMessage.
package com.echomine.jabber;

public class JabberPresenceMessage extends JabberMessage {

    JabberPresenceMessage(String type) {
        super(2, type);
    }
}
