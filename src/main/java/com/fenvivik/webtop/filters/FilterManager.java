/*
 * Keeps a static registry of mail filter actions and rules, keyed by names such as "MOVE" or
 * "CC_KEYWORDS". initialize must run before any lookup: through registerFilter it fills, for
 * actions and for rules alike, one map from key to Class and one from key to a single instance
 * made at startup. getRule and getAction build a new instance from the Class map on each call, so
 * every caller gets its own object apart from the shared instances; failures are logged to
 * ServiceManager.errorLog and standard output, then rethrown with the name.
 */
package com.fenvivik.webtop.filters;

import com.voightlib.service.ServiceManager;

import java.util.HashMap;

// FilterManager class implements functions for loading Filter classes
public class FilterManager {

    private static String actionMap = "/filterActionMap.properties";
    private static String rulesMap = "/filterRuleMap.properties";
    /**
     * These four maps stay null until initialize runs and are replaced with new maps each time it
     * runs.
     */
    private static HashMap actions;
    private static HashMap actionObjects;
    private static HashMap rules;
    private static HashMap ruleObjects;
    
    // actions getter method
    public static HashMap getActions() {
        // Returns the live map itself, so changes made by a caller affect every later lookup.
        return actions;
    }
    
    // action objects getter method
    public static HashMap getActionObjects() {
        return actionObjects;
    }
    
    // rules getter method
   public static HashMap getRules() {
       return rules;
   }
    
    // rule objects getter method
   public static HashMap getRuleObjects() {
       return ruleObjects;
   }
    
   // returns a FilterRule object for the specified ruleName
   public static FilterRule getRule(String ruleName) throws Exception {

       FilterRule rule = null;

       // A null name, or a registry not yet initialized, yields null instead of an exception.
       if ( (ruleName == null) || (rules == null) ) {
           return null;
       }

       try {
           // An unknown rule name finds no Class and so returns null.
           Class c = (Class) rules.get(ruleName);
           if (c != null) {
               // newInstance needs a public no-argument constructor.
               rule = (FilterRule) c.newInstance();
           }
           return rule;
       } catch (Exception e) {
           // The rethrown Exception carries only this text, so callers see a plain Exception
           // whatever the original type was.
           String err = "Exception in FilterManager.getRule('" + ruleName + "'): " + e.toString();
           ServiceManager.errorLog.log(err);
           System.out.println(err);
           throw new Exception(err);
       }
   }

    // returns a FilterAction object for the specified actionName
    public static FilterAction getAction(String actionName) throws Exception {

        FilterAction action = null;

        try {
            // An unregistered action name returns null; as with rules, each call creates a new
            // object.
            Class c = (Class) actions.get(actionName);
            if (c != null) {
                action = (FilterAction) c.newInstance();
            }
            return action;
        } catch (Exception e) {
            String err = "Exception in FilterManager.getAction('" + actionName + "'): " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
            throw new Exception(err);
        }
        
    }

    // initialize method
    public static void initialize() throws Exception {

        // initialize actions
        actions = new HashMap();
        // Calling initialize again discards every earlier entry and rebuilds from this list.
        actionObjects = new HashMap();
        // The keys listed here are the names the framework looks actions up by; the shown action
        // classes return the same strings from getActionName.
        registerFilter( actions, actionObjects, "MOVE", "com.fenvivik.webtop.filters.MoveEmail" );
        registerFilter( actions, actionObjects, "COPY", "com.fenvivik.webtop.filters.CopyEmail" );
        registerFilter( actions, actionObjects, "DELETE", "com.fenvivik.webtop.filters.DeleteEmail" );
        registerFilter( actions, actionObjects, "PDELETE", "com.fenvivik.webtop.filters.PermanentlyDeleteEmail" );
        registerFilter( actions, actionObjects, "FORWARD", "com.fenvivik.webtop.filters.ForwardEmail" );
        registerFilter( actions, actionObjects, "REPLY", "com.fenvivik.webtop.filters.ReplyEmail" );
        registerFilter( actions, actionObjects, "REDIRECT", "com.fenvivik.webtop.filters.RedirectEmail" );

        // initialize rules
        rules = new HashMap();
        ruleObjects = new HashMap();
        // Rules are registered the same way; the shown rule classes return these keys from
        // getRuleName, for example "CC_KEYWORDS".
        registerFilter( rules, ruleObjects, "TO_USER", "com.fenvivik.webtop.filters.ToUserRule" );
        registerFilter( rules, ruleObjects, "ONLY_TO_USER", "com.fenvivik.webtop.filters.OnlyToUserRule" );
        registerFilter( rules, ruleObjects, "CC_USER", "com.fenvivik.webtop.filters.CCUserRule" );
        registerFilter( rules, ruleObjects, "FROM_USER", "com.fenvivik.webtop.filters.FromUserRule" );
        registerFilter( rules, ruleObjects, "SENT_TO_SPECIFIC", "com.fenvivik.webtop.filters.SentToSpecificRule" );
        registerFilter( rules, ruleObjects, "RECIPIENT_KEYWORDS", "com.fenvivik.webtop.filters.RecipientKeywordsRule" );
        registerFilter( rules, ruleObjects, "SENDER_KEYWORDS", "com.fenvivik.webtop.filters.SenderKeywordsRule" );
        registerFilter( rules, ruleObjects, "SUBJECT_KEYWORDS", "com.fenvivik.webtop.filters.SubjectKeywordsRule" );
        registerFilter( rules, ruleObjects, "CC_KEYWORDS", "com.fenvivik.webtop.filters.CCKeywordsRule" );
        registerFilter( rules, ruleObjects, "MESSAGE_KEYWORDS", "com.fenvivik.webtop.filters.MessageKeywordsRule" );
        registerFilter( rules, ruleObjects, "HEADER_KEYWORDS", "com.fenvivik.webtop.filters.HeaderKeywordsRule" );
        registerFilter( rules, ruleObjects, "HIGH_PRIORITY", "com.fenvivik.webtop.filters.HighPriorityRule" );
        registerFilter( rules, ruleObjects, "HAS_ATTACHMENT", "com.fenvivik.webtop.filters.HasAttachmentRule" );
        registerFilter( rules, ruleObjects, "SIZE_RANGE", "com.fenvivik.webtop.filters.SizeRangeRule" );
        registerFilter( rules, ruleObjects, "NOT_IN_CONTACTS", "com.fenvivik.webtop.filters.NotInContactsRule" );
        registerFilter( rules, ruleObjects, "IN_CONTACTS", "com.fenvivik.webtop.filters.InContactsRule" );
        registerFilter( rules, ruleObjects, "SPAMCOP_BLACKLIST", "com.fenvivik.webtop.filters.SpamCopRule" );
        registerFilter( rules, ruleObjects, "SPAMHAUS_BLACKLIST", "com.fenvivik.webtop.filters.SpamHausRule" );
        
    }

    // register filter                   
    public static void registerFilter(HashMap clss, HashMap obj, String key, String className) throws Exception {
        // A missing class throws here and stops initialize, so none of the entries after it are
        // registered.
        Class c = Class.forName(className);
        clss.put(key, c);
        // The Class is stored before the instance is made, so if construction fails the key
        // remains in clss with no entry in obj.
        obj.put(key, c.newInstance());
    }
        
}
