/*
 * Holds one user's Jabber state: the user's address, the session, a roster map and a map of
 * message threads. The roster is keyed by each contact's address without resource and holds
 * IMRosterItem wrappers. Add, remove and presence updates all build the key the same way, so
 * presence from any resource of a contact reaches the same entry. Threads are keyed by thread ID,
 * and that map is created on the first add.
 */
package com.fenvivik.webtop.im;

import com.echomine.common.ParseException;
import com.echomine.jabber.JID;
import com.echomine.jabber.JabberPresenceMessage;
import com.echomine.jabber.JabberPresenceService;
import com.echomine.jabber.JabberSession;
import com.echomine.jabber.RosterItem;

import java.util.HashMap;

public class IMJabberUser
{
   private JID jid;
   private JabberSession jabberSession;
   private HashMap roster = new HashMap();
   private HashMap messageThreads;

   public IMJabberUser()
   {
   }

   public IMJabberUser (String JIDString)
   {
      // If the string does not parse, jid stays null and getJID returns null.
      try {
         jid = new JID(JIDString);
      } catch (ParseException e) { /* return null jid */ }
   }

   public void setJID (JID value)
   {
      jid = value;
   }

   public void setJabberSession (JabberSession value)
   {
      jabberSession = value;
   }

   public void setRoster (HashMap value)
   {
      roster = value;
   }

   public void setMessageThreads (HashMap value)
   {
      messageThreads = value;
   }

   public JID getJID ()
   {
      return jid;
   }

   public JabberSession getJabberSession ()
   {
      return jabberSession;
   }

   /**
    * Requires a session to have been set first; with none, this throws a NullPointerException.
    */
   public JabberPresenceService getPresenceService ()
   {
      return jabberSession.getPresenceService();
   }

   public HashMap getRoster ()
   {
      return roster;
   }

   public HashMap getMessageThreads ()
   {
      return messageThreads;
   }

   public void addMessageThread (MessageThread thread)
   {
      // The thread map starts null and is created here on first use, so getMessageThreads can
      // return null before any thread is added.
      if (messageThreads == null) {
         messageThreads = new HashMap();
      }
      messageThreads.put(thread.getThreadID(), thread);
   }

   public MessageThread getMessageThread (String threadID)
   {
      // A null thread ID, or no threads yet, gives null without a map lookup.
      if (messageThreads == null || threadID == null) {
         return null;
      }

      return (MessageThread)messageThreads.get(threadID);
   }

   // keys the roster by the item's JID without resource
   public void addRosterItem (RosterItem ri)
   {
      String jid = null;
      // If the address fails to parse, the key stays null and the item is stored under HashMap's
      // null key. An add for a contact already present replaces the earlier wrapper and the
      // presence it held.
      try {
         JID parsed = new JID(ri.getJID());
         jid = parsed.getJIDWithoutResource();
      } catch (Exception e ) { /* swallow */ }
      roster.put(jid, new IMRosterItem(ri));
   }

   public void removeRosterItem (RosterItem ri)
   {
      String jid = null;
      try {
         // Builds the same address-without-resource key as addRosterItem, so an entry added for a
         // contact is found again whatever resource the item carries.
         jid = new JID(ri.getJID()).getJIDWithoutResource();
      } catch (Exception e ) { /* swallow */ }
      roster.remove(jid);
   }

   public void updatePresence (JabberPresenceMessage msg)
   {
      String jid = null;
      try {
         JID parsed = new JID(msg.getFrom());
         jid = parsed.getJIDWithoutResource();
      } catch (Exception e) { /* swallow */ }

      // Presence from a contact with no roster entry is ignored. Otherwise it replaces any earlier
      // presence stored for that contact.
      IMRosterItem item = (IMRosterItem)roster.get(jid);
      if (item != null) {
         item.setPresenceMessage(msg);
      }
   }
}
