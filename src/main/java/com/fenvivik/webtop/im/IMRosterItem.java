/*
 * Pairs a server roster entry with its parsed address and the most recent presence message for
 * that contact. IMJabberUser stores these in its roster map and replaces the presence as updates
 * arrive.
 */
package com.fenvivik.webtop.im;

import com.echomine.common.ParseException;
import com.echomine.jabber.JID;
import com.echomine.jabber.JabberPresenceMessage;
import com.echomine.jabber.RosterItem;

public class IMRosterItem
{
   private JID jid;
   private RosterItem rosterItem;
   private JabberPresenceMessage presenceMessage;

   public IMRosterItem()
   {
   }

   public IMRosterItem (RosterItem item)
   {
      try{
         // Keeps the full address, including any resource, unlike the address-without-resource key
         // the roster map uses. A parse failure leaves jid null.
         jid = new JID(item.getJID().toString());
      } catch (ParseException e) { /* shouldn't happen */ }
      rosterItem = item;
   }

   public void setJID (JID value)
   {
      jid = value;
   }

   public void setRosterItem (RosterItem value)
   {
      rosterItem = value;
   }

   public void setPresenceMessage (JabberPresenceMessage value)
   {
      presenceMessage = value;
   }

   public JID getJID ()
   {
      return jid;
   }

   public RosterItem getRosterItem ()
   {
      return rosterItem;
   }

   public JabberPresenceMessage getPresenceMessage ()
   {
      return presenceMessage;
   }
}
