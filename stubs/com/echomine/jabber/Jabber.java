// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.Jabber, the session factory.
package com.echomine.jabber;

public class Jabber {

    public JabberSession createSession(JabberContext context) {
        return new JabberSession(context);
    }
}
