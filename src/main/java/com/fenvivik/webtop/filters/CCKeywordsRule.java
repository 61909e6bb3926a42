package com.fenvivik.webtop.filters;

import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * CC_KEYWORDS rule. User text 1 holds whitespace-separated keywords.
 */
public class CCKeywordsRule extends UserRule implements FilterRule {
    
    private String name = "CC_KEYWORDS";
    private String description = "has keywords in the CC's address";
    private String actionText = "has any of the following keywords in the CC's address:";
    private int inputType = TEXT_INPUT;


    // returns the unique identifying name for this rule
    public String getRuleName() {
        return name;
    }

    // returns a generic description for this rule
    public String getDescription() {
        return description;
    }

    // returns the action text
    public String getActionText() {
        return actionText;
    }

    // returns the input type
    public int getInputType() {
        return inputType;
    }

    // runs through mail filter rule. returns true if rule is matched, or false
    // if not matched. rule is matched when at least one keyword is found
    // in a CC address.
    // accountID is the user's account ID
    // msg is the MimeMessage object to run filter rule against
    public boolean matchRule(int accountID, MimeMessage msg) throws Exception {
        
        // This is null when the message has no CC header, and that case gives false.
        Address[] CC = msg.getRecipients(Message.RecipientType.CC);
        StringTokenizer tok;
        String keyword = null;

        // loop through addresses in CC list
        if ( (CC != null) && (CC.length > 0) ) {
            // loop through keywords
            tok = new StringTokenizer( this.getUserText1() );
            // An empty keyword text yields no tokens, so there is no match. A null user text fails
            // in the tokenizer whenever CC is present.
            while ( tok.hasMoreTokens() ) {
                keyword = tok.nextToken();
                // loop through addresses to look for keyword matches
                for (int i=0; i < CC.length; i++) {
                    
                    // match(es) found, so return true
                    if ( CC[i].toString().toLowerCase().indexOf( keyword.toLowerCase() ) != -1 ) {
                        return true;
                    }
                }
            }
        }
        
        // no match
        return false;
        
    }    // end matchRule()
    
}
