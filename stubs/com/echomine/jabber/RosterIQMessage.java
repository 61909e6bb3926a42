// Stand-in for the echomine Jabber client over Smack: com.echomine.jabber.RosterIQMessage (roster result or push).
package com.echomine.jabber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RosterIQMessage extends JabberMessage {

    List<RosterItem> items = new ArrayList<RosterItem>();

    RosterIQMessage(String type) {
        super(12, type);
    }

    public Collection<RosterItem> getRosterItems() {
        return items;
    }
}
