/*
 * Declares the contract for a mail filter action: stored fields and their accessors, descriptive
 * text for display, database insert, update and delete, and runAction, which does the work on a
 * matched message. FilterManager creates implementations by name through their no-argument
 * constructors.
 */
package com.fenvivik.webtop.filters;

import java.sql.SQLException;

import javax.mail.internet.MimeMessage;

// FilterAction interface
public interface FilterAction {

    // setter methods
    public void setUserActionID(int value);
    public void setMailFilterID(int value);
    public void setUserText1(String value);
    public void setUserText2(String value);
    public void setUserText3(String value);
    public void setActionName(String value);
    
    // getter methods
    public int getUserActionID();
    public int getMailFilterID();
    public String getUserText1();
    public String getUserText2();
    public String getUserText3();
    /**
     * The action name is the key FilterManager registers, such as "COPY" for CopyEmail.
     */
    public String getActionName();

    public String getDescription();
    
    public String getActionText();
    
    public int getInputType();
    
    /**
     * DeleteEmail returns false here, meaning no default action should follow it.
     */
    public boolean doDefaultAction();
    
    // insert method
    public void insert() throws SQLException;
    
    // update method
    public void update() throws SQLException;
    
    // delete method
    public void delete() throws SQLException;
    
    // run action method
    public void runAction(int accountID, String msgUID, MimeMessage msg) throws Exception;
    
}
