// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.RosterItem.
package com.echomine.jabber;

public class RosterItem {

    private String jid;
    private String ask;
    private String subscription;

    RosterItem(String jid, String ask, String subscription) {
        this.jid = jid;
        this.ask = ask;
        this.subscription = subscription;
    }

    public String getJID() {
        return jid;
    }

    public String getAsk() {
        return ask;
    }

    public String getSubscription() {
        return subscription;
    }
}
