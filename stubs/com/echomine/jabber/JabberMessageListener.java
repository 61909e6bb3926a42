// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberMessageListener.
package com.echomine.jabber;

public interface JabberMessageListener {

    void messageReceived(JabberMessageEvent event);
}
