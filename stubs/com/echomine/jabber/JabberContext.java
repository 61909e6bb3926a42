// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.JabberContext (login details).
package com.echomine.jabber;

public class JabberContext {

    String username;
    String password;
    String server;
    String resource;

    public JabberContext(String username, String password, String server) {
        this.username = username;
        this.password = password;
        this.server = server;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
