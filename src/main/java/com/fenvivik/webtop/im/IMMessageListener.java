/*
 * Receives each Jabber message for one account and routes it by type code. Roster pushes add or
 * remove entries on the shared IMJabberUser. Chat messages of type chat or normal go to
 * IMChatTask. Presence messages are re-addressed, may raise a subscribe request, and then update
 * the roster entry's presence. Every message is then printed in encoded form.
 */
package com.fenvivik.webtop.im;

import com.echomine.jabber.JabberChatMessage;
import com.echomine.jabber.JabberMessage;
import com.echomine.jabber.JabberMessageEvent;
import com.echomine.jabber.JabberMessageListener;
import com.echomine.jabber.JabberPresenceMessage;
import com.echomine.jabber.RosterIQMessage;
import com.echomine.jabber.RosterItem;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.tasks.IMChatTask;
import com.fenvivik.webtop.services.tasks.WebtopUpdater;

import java.util.Iterator;

public class IMMessageListener implements JabberMessageListener
{
   private Account account;
   private IMJabberUser jabberUser;

   public void setIMJabberUser (IMJabberUser value)
   {
      jabberUser = value;
   }

   public Account getAccount ()
   {
      return account;
   }

   public IMJabberUser getIMJabberUser ()
   {
      return jabberUser;
   }

   public IMMessageListener()
   {
   }

   public IMMessageListener (Account acct, IMJabberUser j)
   {
      account = acct;
      jabberUser = j;
   }

   public void messageReceived (JabberMessageEvent event)
   {
      JabberMessage jmsg = event.getMessage();

      // The roster branch reads the type code from the message and casts it to RosterIQMessage.
      // The chat and presence branches below read the code from the event instead.
      if (jmsg.getMessageType() == 12) {

         // roster message!
         System.out.println(" - roster message!");
         RosterIQMessage msg = (RosterIQMessage)jmsg;

         String ask = null;
         String subscription = null;
         Iterator items = ((msg).getRosterItems()).iterator();

         // ask and subscription are overwritten for each item, so each decision uses only the
         // current item's values.
         while (items.hasNext()) {
            RosterItem item = (RosterItem)items.next();

            ask = item.getAsk();
            subscription = item.getSubscription();
            System.out.println (" - getAsk = " + item.getAsk());
            System.out.println (" - getSubscription = " + item.getSubscription());

            // Subscription "remove" drops the entry. "none" in a set push with no pending ask also
            // drops it. Any other subscription, or none at all, adds or replaces the entry. For
            // example, a set push with subscription "none" and ask "subscribe" keeps the contact.
            if (subscription != null) {
               if (subscription.equals("remove")) {
                  // remove item from roster
                  jabberUser.removeRosterItem(item);
               }
               else if (subscription.equals("none") && msg.getType().equals("set") && ask == null) {
            	   jabberUser.removeRosterItem(item);
               }

               else {
                  // add item to roster
                  jabberUser.addRosterItem(item);
               }
            }
            else {
               // add item to roster
               jabberUser.addRosterItem(item);
            }
         }
      }

      else if (event.getMessageType() == 3) {
         // chat message!
         JabberChatMessage msg = (JabberChatMessage)jmsg;

         // Only types chat and normal reach the chat task; any other type is dropped here without
         // further handling.
         if (msg.getType().equals("chat") || msg.getType().equals("normal")) {
            IMChatTask.addIMMessage(account, msg, jabberUser);
         }
      }

      else if (event.getMessageType() == 2) {
         // presence message!
         JabberPresenceMessage msg = (JabberPresenceMessage)jmsg;
         // The to field is overwritten with the user's address without resource before the message
         // is handed on. This needs the user's JID to be non-null.
         msg.setTo(jabberUser.getJID().getJIDWithoutResource());

         System.out.println(" - presence message!");

         System.out.println("msg.getType() = " + msg.getType());

         // A subscribe request is queued and still passed to updatePresence below. A contact
         // already on the roster therefore also gets this message stored as its presence.
         if (msg.getType().equals("subscribe")) {
            // subscription message
            WebtopUpdater.addSubscribeRequest(msg, account, jabberUser);
         }

         jabberUser.updatePresence(msg);
      }

      // Runs for every message after its branch, whatever the type code.
      displayDebugMessage(jmsg);
   }

   private void displayDebugMessage (JabberMessage msg)
   {
      // Encoding errors are printed rather than thrown, so the debug output does not abort
      // handling of the message.
      try {
         System.out.println("\nmsg = " + msg.encode() + "\n");
      } catch (Exception e) {
         System.out.println ("Exception caught in messageReceived: " + e.toString());
      }
   }
}
