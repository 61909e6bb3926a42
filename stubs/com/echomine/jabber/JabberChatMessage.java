// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberChatMessage.
package com.echomine.jabber;

import java.util.UUID;

public class JabberChatMessage extends JabberMessage {

    private String body;
    private String threadID;

    public JabberChatMessage(String type) {
        super(3, type);
    }

    public static String generateThreadID() {
        return UUID.randomUUID().toString();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }
}
