/*
 * Declares the contract for a mail filter rule: stored fields and their accessors, descriptive
 * text for display, database insert, update and delete, and matchRule, which tests a MimeMessage
 * for one account. FilterManager creates implementations by name through their no-argument
 * constructors.
 */
package com.fenvivik.webtop.filters;

import java.sql.SQLException;

import javax.mail.internet.MimeMessage;

// FilterRule interface
public interface FilterRule {

    // setter methods
    public void setUserRuleID(int value);
    public void setMailFilterID(int value);
    public void setUserText1(String value);
    public void setUserText2(String value);
    public void setUserText3(String value);
    public void setException(boolean value);
    public void setRuleName(String value);
    
    // getter methods
    public int getUserRuleID();
    public int getMailFilterID();
    /**
     * For keyword rules such as CCKeywordsRule this holds the whitespace-separated keywords that
     * matchRule compares against.
     */
    public String getUserText1();
    public String getUserText2();
    public String getUserText3();
    public boolean getException();
    public String getRuleName();

    public String getDescription();
    
    public String getActionText();
    
    /**
     * Implementations return constants such as TEXT_INPUT or NO_INPUT to state what input the rule
     * needs.
     */
    public int getInputType();
    
    // insert method
    public void insert() throws SQLException;
    
    // update method
    public void update() throws SQLException;
    
    // delete method
    public void delete() throws SQLException;
    
    // match method
    public boolean matchRule(int accountID, MimeMessage msg) throws Exception;
    
}
