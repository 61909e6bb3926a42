/*
 * Tracks one conversation: the two addresses, a thread ID, start and last-activity times, and a
 * list of IMJabberMessage wrappers. One constructor starts a thread with a freshly generated ID.
 * Another opens a thread from an incoming chat message, taking that message's ID and storing it as
 * the first entry. A third holds only the sender. addNewMessage appends later messages and
 * refreshes both activity times. IMJabberUser keeps threads in a map keyed by getThreadID.
 */
package com.fenvivik.webtop.im;

import com.echomine.jabber.JID;
import com.echomine.jabber.JabberChatMessage;

import java.util.ArrayList;
import java.util.Date;

public class MessageThread
{
   private JID sender;
   private JID receiver;

   private String threadID;
   private Date threadStartTime;
   private Date lastMessageReceiveTime;
   private Date lastMessageSentTime;
   private ArrayList messages;

   public MessageThread()
   {
   }

   public MessageThread (JID fromJID, JID to)
   {
      sender = fromJID;
      receiver = to;
      // A new ID is generated here; no message is stored yet and the last-activity times stay
      // null.
      threadID = JabberChatMessage.generateThreadID();
      threadStartTime = new Date();
      messages = new ArrayList();
   }

   public MessageThread (JabberChatMessage msg)
   {
      try {
         sender = new JID(msg.getFrom());
         // As in IMJabberMessage, a failed parse of the from value leaves both addresses null.
         receiver = new JID(msg.getTo());
      } catch (Exception e) { /* swallow since to and from are required fields */ }
      // Reuses the incoming message's thread ID rather than generating one, so the thread is
      // stored in the user's map under the ID the message carried.
      threadID = msg.getThreadID();
      threadStartTime = new Date();
      lastMessageReceiveTime = new Date();
      lastMessageSentTime = new Date();
      messages = new ArrayList();
      messages.add (new IMJabberMessage (msg));
   }

   public MessageThread (JID from)
   {
      // Only the sender is set. Receiver, ID, times and the message list stay null until set;
      // addNewMessage creates the list on first use.
      sender = from;
   }

   public void setSender (JID value)
   {
      sender = value;
   }

   public void setReceiver (JID value)
   {
      receiver = value;
   }

   public void setThreadID (String value)
   {
      threadID = value;
   }

   public void setThreadStartTime (Date value)
   {
      threadStartTime = value;
   }

   public void setLastMessageReceiveTime (Date value)
   {
      lastMessageReceiveTime = value;
   }

   public void setLastMessageSentTime (Date value)
   {
      lastMessageSentTime = value;
   }

   public void setMessages (ArrayList value)
   {
      messages = value;
   }

   public JID getSender ()
   {
      return sender;
   }

   public JID getReceiver ()
   {
      return receiver;
   }

   public String getThreadID ()
   {
      return threadID;
   }

   public Date getThreadStartTime ()
   {
      return threadStartTime;
   }

   public Date getLastMessageReceiveTime ()
   {
      return lastMessageReceiveTime;
   }

   public Date getLastMessageSentTime ()
   {
      return lastMessageSentTime;
   }

   public ArrayList getMessages ()
   {
      return messages;
   }

   public void addNewMessage (JabberChatMessage msg)
   {
      // Both times are set to now on every call, whichever way the message went.
      lastMessageReceiveTime = new Date();
      lastMessageSentTime = new Date();
      // Covers threads built with the sender-only constructor or after setMessages(null).
      if (messages == null) {
         messages = new ArrayList();
      }
      messages.add (new IMJabberMessage (msg));
   }
}
