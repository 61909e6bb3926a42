/*
 * Wraps one incoming chat message with its parsed sender and receiver addresses and the local time
 * the wrapper was built. MessageThread appends these wrappers to its message list.
 */
package com.fenvivik.webtop.im;

import com.echomine.jabber.JID;
import com.echomine.jabber.JabberChatMessage;

import java.util.Date;

public class IMJabberMessage
{
   private JabberChatMessage message;
   private JID sender;
   private JID receiver;
   private Date receiveTime;

   public IMJabberMessage()
   {
   }

   public IMJabberMessage (JabberChatMessage msg)
   {
      message = msg;
      // Both addresses are parsed in one try block and any parse failure is dropped. If the from
      // value fails, neither address is set; if only the to value fails, sender is set and
      // receiver stays null.
      try {
         sender = new JID(msg.getFrom());
         receiver = new JID(msg.getTo());
      } catch (Exception e) { /* swallow since to and from are required fields */ }
      // Uses the local clock when the wrapper is built, not any time carried in the message.
      receiveTime = new Date();
   }

   public void setMessage (JabberChatMessage value)
   {
      message = value;
   }

   public void setSender (JID value)
   {
      sender = value;
   }

   public void setReceiver (JID value)
   {
      receiver = value;
   }

   public void setReceiveTime (Date value)
   {
      receiveTime = value;
   }

   public JabberChatMessage getMessage ()
   {
      return message;
   }

   public JID getSender ()
   {
      return sender;
   }

   public JID getReceiver ()
   {
      return receiver;
   }

   public Date getReceiveTime ()
   {
      return receiveTime;
   }
}
