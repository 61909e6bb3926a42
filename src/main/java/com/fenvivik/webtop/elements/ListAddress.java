/*
 * Stores mailing-list subscribers for an email account in the LIST_ADDRESS table and drives the
 * list's mail handling. Instances are row holders with plain accessors. The static methods read,
 * insert, update and delete rows, each borrowing a pooled connection and freeing it in finally.
 * subscribeAddress and unsubscribeAddress take the sender of an incoming message, change the
 * table, render a Velocity template and pass the text to sendListResponse, which queues a reply in
 * the account's Outbox. postMessage rebroadcasts a message by BCC to every subscriber, and only
 * existing subscribers or the list admin may post.
 */
package com.fenvivik.webtop.elements;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.services.tasks.SendRemindersAction;
import com.fenvivik.webtop.servlets.Webtop;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.Sequence;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class ListAddress {

    /**
     * The ID starts at -1 until read() fills it or insert() assigns one from the sequence.
     */
    private int listAddressID = -1, emailAccountID;
    private String address;
    private Date lastMsgDate, subscribeDate;

    public void setListAddressID(int listAddressID){
        this.listAddressID = listAddressID;
    }

    public void setEmailAccountID(int emailAccountID){
        this.emailAccountID = emailAccountID;
    }

    public void setAddress(String address){
        this.address = address;
    }

    public void setLastMsgDate(Date lastMsgDate){
        this.lastMsgDate = lastMsgDate;
    }

    public void setSubscribeDate(Date subscribeDate){
        this.subscribeDate = subscribeDate;
    }

    public int getListAddressID(){
        return this.listAddressID;
    }

    public int getEmailAccountID(){
        return this.emailAccountID;
    }

    public String getAddress(){
        return this.address;
    }

    public Date getLastMsgDate(){
        return this.lastMsgDate;
    }

    public Date getSubscribeDate(){
        return this.subscribeDate;
    }

    /**
     * The column order here fixes the getXxx(1..5) indexes used by read() and
     * readByEmailAccountID(), so reordering it means changing both.
     */
    protected static final String columnList = (new StringBuffer(
        " LIST_ADDRESS_ID, EMAIL_ACCOUNT_ID, ADDRESS, LAST_MSG_DATE, SUBSCRIBE_DATE ")).toString();

    public ListAddress() {
    }

    /**
     * Returns null, not an exception, when no row has the given ID. At most the first matching row
     * is used.
     */
    public static ListAddress read(int id)
        throws SQLException {
        Connection con = null;
        ListAddress addr = null;

        String SQL = new StringBuffer("select ").append(columnList).
            append(" from LIST_ADDRESS where LIST_ADDRESS_ID = ?").toString();

        try {
            if ( (con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, id);

            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                addr = new ListAddress();
                addr.setListAddressID(rset.getInt(1));
                addr.setEmailAccountID(rset.getInt(2));
                addr.setAddress(rset.getString(3));
                // Both dates are read as timestamps here, so the time of day is kept.
                addr.setLastMsgDate(rset.getTimestamp(4));
                addr.setSubscribeDate(rset.getTimestamp(5));
            }

            rset.close();
            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer(
                "SQL Error in ListAddress.read() .").append(e.getMessage()).
                                  toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        return addr;
    }

    /**
     * Returns every subscriber of one email account as a raw list of ListAddress, newest
     * subscription first. An account with no subscribers gives an empty list.
     */
    public static ArrayList readByEmailAccountID(int id) 
    throws Exception {
    	
        Connection con = null;
        ArrayList addresses = new ArrayList();
        String SQL = new StringBuffer("select ").append(columnList).append(
    		" from LIST_ADDRESS where EMAIL_ACCOUNT_ID = ? ").append(
			" order by SUBSCRIBE_DATE desc ").toString();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
            
            PreparedStatement stmt = con.prepareStatement(SQL);
            stmt.setInt(1, id);
            ResultSet rset = stmt.executeQuery();
            
            while (rset.next()) {
            	ListAddress addr = new ListAddress();
                addr.setListAddressID(rset.getInt(1));
                addr.setEmailAccountID(rset.getInt(2));
                addr.setAddress(rset.getString(3));
                
                // Dates are read with getDate, unlike read(). A null column, or a failure reading
                // it, leaves the field null instead of ending the whole read.
                Date dt = null;
                try { 
                	dt = rset.getDate(4); 
                	if (dt != null)
                		addr.setLastMsgDate(dt);
                }
                catch (Exception lastMsgDateEx) {
                	addr.setLastMsgDate(null);
                }
                try { 
                	dt = rset.getDate(5); 
                	if (dt != null)
                		addr.setSubscribeDate(dt);
                }
                catch (Exception subscribeDateEx) {
                	addr.setSubscribeDate(null);
                }
                
                addresses.add(addr);
            }
            
            rset.close();
            stmt.close();
        } catch (Exception e) {
            // Any failure, not only an SQL one, is rewrapped as a plain Exception carrying the
            // original message.
            throw new Exception(new StringBuffer("SQL Error in ListAddress.readByEmailAccountID() .")
            	.append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
        return addresses;
    }

    /**
     * Requires a non-null address, since the address is lower-cased before binding.
     */
    public void insert()
    throws SQLException {
    	
        Connection con = null;
        String SQL = new StringBuffer("insert into LIST_ADDRESS ").append(
            "(LIST_ADDRESS_ID, EMAIL_ACCOUNT_ID, ADDRESS, LAST_MSG_DATE, SUBSCRIBE_DATE) ").append(
            " values (?, ?, ?, ?, ?)").toString();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            PreparedStatement stmt = con.prepareStatement(SQL);

            // The new ID comes from the sequence on the same connection and replaces whatever ID
            // the object held. Callers can read the assigned value back after insert returns.
            setListAddressID( (int) Sequence.getSequence(con, "LIST_ADDRESS_ID"));

            stmt.setInt(1, getListAddressID());
            stmt.setInt(2, getEmailAccountID());
            stmt.setString(3, getAddress().toLowerCase());
            
            // Missing dates are bound as SQL NULL. Present ones are bound as timestamps and keep
            // their time of day.
            if (getLastMsgDate() == null)
            	stmt.setNull(4, Types.DATE);
            else
                stmt.setTimestamp(4, new Timestamp(getLastMsgDate().getTime()));
            
            if (getSubscribeDate() == null)
            	stmt.setNull(5, Types.DATE);
            else
                stmt.setTimestamp(5, new Timestamp(getSubscribeDate().getTime()));
            
            stmt.executeUpdate();

            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer(
                "SQL Error in ListAddress.insert() .").append(e.getMessage()).
                                  toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    /**
     * Overwrites every column of the row matching this object's ID. An ID with no row updates
     * nothing and raises no error.
     */
    public void update()
    throws SQLException {
    	
        Connection con = null;
        String SQL = new StringBuffer("update LIST_ADDRESS set EMAIL_ACCOUNT_ID = ?, ").append(
        		"                                 ADDRESS = ?, ").append(
        		"                           LAST_MSG_DATE = ?, ").append(
        		"                          SUBSCRIBE_DATE = ?  ").append(
        		"where LIST_ADDRESS_ID = ?").toString();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, getEmailAccountID());
            stmt.setString(2, getAddress());
            
            if (getLastMsgDate() == null)
            	stmt.setNull(3, Types.DATE);
            else
                stmt.setTimestamp(3, new Timestamp(getLastMsgDate().getTime()));
            
            if (getSubscribeDate() == null)
            	stmt.setNull(4, Types.DATE);
            else
                stmt.setTimestamp(4, new Timestamp(getSubscribeDate().getTime()));
            
	    // The ID is bound last because the WHERE clause follows the four SET columns.
	    stmt.setInt(5, getListAddressID());
            stmt.executeUpdate();

            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer(
                "SQL Error in ListAddress.update() .").append(e.getMessage()).
                                  toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
    

    /**
     * Deleting an ID that has no row is not an error.
     */
    public static void delete(int id)
    throws SQLException {
    	
        Connection con = null;
        String SQL = new StringBuffer("delete from LIST_ADDRESS where LIST_ADDRESS_ID = ?").toString();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, id);

            stmt.executeUpdate();

            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer("SQL Error in ListAddress.delete() .").
                    append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
    
    /**
     * Removes the whole subscriber list of one email account in a single statement.
     */
    public static void deleteByEmailAccountID(int id)
    throws SQLException {
    	
        Connection con = null;
        String SQL = new StringBuffer("delete from LIST_ADDRESS where EMAIL_ACCOUNT_ID = ?").toString();
        
        try {
            if ((con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");

            PreparedStatement stmt = con.prepareStatement(SQL);

            stmt.setInt(1, id);

            stmt.executeUpdate();

            stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer("SQL Error in ListAddress.deleteByEmailAccountID() .").
                    append(e.getMessage()).toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }
    
    /**
     * Tells whether addr is on the account's list, matching it in lower case.
     */
    public static boolean isASubscriber(int emailAcctID, String addr) 
    throws Exception {
    	
    	// A null or empty address reports true. As a result, subscribeAddress adds nothing for it
    	// and postMessage lets it post.
    	if (addr == null || addr.length() == 0)
    		return true;
    	
    	Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rset = null;
    	String SQL = null;
    	boolean alreadySubscribed = false;
    	
    	SQL = new StringBuffer("select ADDRESS from LIST_ADDRESS ").append(
    		"where ADDRESS = ? and EMAIL_ACCOUNT_ID = ?").toString();
		
    	try {
            if ( (con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
            
            stmt = con.prepareStatement(SQL);
            stmt.setString(1, addr.toLowerCase());
            stmt.setInt(2, emailAcctID);
            
            rset = stmt.executeQuery();
            if (rset.next()) {
            	String dbAddr = rset.getString(1);
            	if (dbAddr.equals(addr.toLowerCase()))
            		alreadySubscribed = true;
            }	
            
            rset.close();
    		stmt.close();
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer(
                "SQL Error in ListAddress.alreadySubscriber() .").append(e.getMessage()).
                                  toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
        return alreadySubscribed;
    }
    
    /**
     * Adds the first From address of msg to the account's list and mails it a confirmation. A
     * message with no sender is ignored.
     */
    public static void subscribeAddress(EmailAccount account, MimeMessage msg)
    throws Exception {
    	
    	Address[] from = msg.getFrom();
    	if (from == null || from.length == 0)
    		return;
    	InternetAddress inetAddr = new InternetAddress(from[0].toString());
    	String subscriber = inetAddr.getAddress();
    	
    	// If the address is already on the mailing list, ignore the request.
    	if (ListAddress.isASubscriber(account.getEmailAccountID(), subscriber))
    		return;
    	
    	ListAddress listAddr = new ListAddress();
    	listAddr.setEmailAccountID(account.getEmailAccountID());
    	listAddr.setAddress(subscriber);
    	listAddr.setSubscribeDate(new java.util.Date());
    	// The row is written before the confirmation is built, so a failure in the template or in
    	// sending leaves the subscription in place.
    	listAddr.insert();
    	
        // The template receives only the account, under the name 'account'.
        Template tmplate = Webtop.velocity.getTemplate("/email/maillist-subscribe.vm");
        StringWriter writer = new StringWriter();
        VelocityContext context = new VelocityContext();
        context.put("account", account);
        tmplate.merge(context, writer);
        writer.flush();
        writer.close();
        
    	sendListResponse(account, subscriber, "Mailing list subscription successful", writer.toString());
    }
    
    /**
     * Deletes every row matching the sender on this account, then sends the unsubscribe notice
     * whether or not any row was removed.
     */
    public static void unsubscribeAddress(EmailAccount account, MimeMessage msg)
    throws Exception {
    	
    	Connection con = null;
    	PreparedStatement stmt = null;
    	String SQL = null;
    	
    	SQL = new StringBuffer("delete from LIST_ADDRESS ").append(
    		"where ADDRESS = ? and EMAIL_ACCOUNT_ID = ?").toString();

    	Address[] from = msg.getFrom();
    	if (from == null || from.length == 0)
    		return;
    	InternetAddress inetAddr = new InternetAddress(from[0].toString());
    	String subscriber = inetAddr.getAddress();
    	
    	try {
            if ( (con = ServiceManager.DBConnManager.getConnection()) == null)
                throw new SQLException("Unable to get database connection!");
            
            stmt = con.prepareStatement(SQL);
            // Lower-cased to match the form insert() stores.
            stmt.setString(1, subscriber.toLowerCase());
            stmt.setInt(2, account.getEmailAccountID());
            stmt.executeUpdate();
    		
            stmt.close();
    		
        }
        catch (SQLException e) {
            throw new SQLException(new StringBuffer(
                "SQL Error in ListAddress.unsubscribeAddress() .").append(e.getMessage()).
                                  toString());
        }
        finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
        
        Template tmplate = Webtop.velocity.getTemplate("/email/maillist-unsubscribe.vm");
        StringWriter writer = new StringWriter();
        VelocityContext context = new VelocityContext();
        context.put("account", account);
        tmplate.merge(context, writer);
        writer.flush();
        writer.close();
        
    	sendListResponse(account, subscriber, "You have unsubscribed from the list", writer.toString());
    }
    
    /**
     * Rebroadcasts msg to the whole list when its sender is subscribed or fromListAdmin is true.
     * Otherwise it returns without doing anything.
     */
    public static void postMessage(EmailAccount account, MimeMessage msg, boolean fromListAdmin)
    throws Exception  {	
    	
    	Address[] from = msg.getFrom();
    	if (from == null || from.length == 0)
    		return;
    	InternetAddress inetAddr = new InternetAddress(from[0].toString());
    	String subscriber = inetAddr.getAddress();
    	
    	// If the person sending the message is a member of the
    	// mailing list, then send the message to all subscribers.
    	if (ListAddress.isASubscriber(account.getEmailAccountID(), subscriber) == false && fromListAdmin == false)
    		return;
    	
    	// The list address becomes the Reply-To, so replies from recipients go back to the list
    	// and not to the poster.
    	msg.setHeader("Mailing-List", account.getEmailAddress());
    	msg.setHeader("Reply-To", account.getEmailAddress());
    	String xMailer = new StringBuffer().append(
    			ServiceManager.props.getProperty("appName")).append(" ").append(
    			Constants.version).toString();
		msg.setHeader("X-Mailer", xMailer); 
    	
    	Email email = null;
    	ListAddress addr = null;
    	
    	// The message is stored in the account's Outbox folder, where it waits as a queued item
    	// instead of being sent here.
    	Folder f = Folder.readFolderByName(account.getAccountID(), "Outbox");
    	
    	ArrayList listAddresses = ListAddress.readByEmailAccountID(account.getEmailAccountID());
    	StringBuffer addresses = new StringBuffer();
    	// Joins the addresses with ', ' and adds none after the last, so three subscribers give
    	// 'a@x, b@y, c@z'. All of them go in BCC, so subscribers do not see each other.
    	for (int i = 0; i < listAddresses.size(); i++) {
    		addr = (ListAddress) listAddresses.get(i);
    		addresses.append(addr.getAddress());
    		if (i < (listAddresses.size()-1))
    			addresses.append(", ");
    	}
    	msg.setRecipients(Message.RecipientType.BCC, addresses.toString());
    	
    	email = new Email();
    	File emailFile = SendRemindersAction.writeEmailToFile(msg, email, account.getEmailAddress());
    	email.setFolderID(f.getFolderID());
    	email.setAccountID(account.getAccountID());
    	// After the loop, addr holds the last list entry, which is the oldest subscription given
    	// the read order, or null for an empty list.
    	email.setReceiver(addr == null ? null : addr.getAddress());
    	email.setEmailAccountID(account.getEmailAccountID());
    	
    	// Inserts when the Email still has element ID -1 after the file is written, and otherwise
    	// updates the existing one.
    	if (email.getElementID() == -1) 
    		email.insert(emailFile);
        else
            email.update(emailFile);

        // The temporary file is removed once its content has been stored.
        emailFile.delete();	
    } 
    
    /**
     * Builds a plain-text reply from the account to recipient and queues it in the account's
     * Outbox instead of sending it over SMTP directly.
     */
    public static void sendListResponse(EmailAccount eAcct, String recipient, String subject, String msgContent)
    throws Exception {
    	
		// These puts change the JVM-wide system properties, and getDefaultInstance returns one
		// Session shared across the process.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", eAcct.getSmtpServer());
		props.put("mail.smtp.port", eAcct.getSmtpPort());
		
		Session session = Session.getDefaultInstance(props);
		Message msg = new MimeMessage(session);
		
		// The display name is built as 'First Last' from the account.
		InternetAddress from = new InternetAddress(eAcct.getEmailAddress(), 
				new StringBuffer().append(eAcct.getFirstname()).append(" ").append(eAcct.getLastname()).toString());
		
		msg.setFrom(from);
		// Non-strict parsing accepts one or more comma-separated addresses in a looser syntax.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient, false));
		msg.setSubject(subject);
		
		String xMailer = new StringBuffer().append(
    			ServiceManager.props.getProperty("appName")).append(" ").append(
    			Constants.version).toString();
		msg.setHeader("X-Mailer", xMailer);     
		
		msg.setSentDate(new java.util.Date());
		msg.setText(msgContent);

		Email email = new Email();
        File emailFile = SendRemindersAction.writeEmailToFile(msg, email, eAcct.getEmailAddress());
        
        Folder f = Folder.readFolderByName(eAcct.getAccountID(), "Outbox");
    	
    	email.setFolderID(f.getFolderID());
    	email.setAccountID(eAcct.getAccountID());
    	email.setReceiver(recipient);
    	
        // Inserts when the Email still has element ID -1 after writeEmailToFile, and otherwise
        // updates it. The file is then deleted once stored.
        if (email.getElementID() == -1) 
        	email.insert(emailFile);
        else
            email.update(emailFile);

        emailFile.delete();	
    }

}
