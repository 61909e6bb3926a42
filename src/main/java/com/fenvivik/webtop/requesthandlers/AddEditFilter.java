/*
 * Drives a multi-step wizard that builds a mail filter across several requests, keeping the
 * unfinished MailFilter in the NEW_FILTER session attribute. Each ACTION step updates one part of
 * the filter and selects the next template, addFilter1 to addFilter7. The steps run in this order:
 * name and send/receive direction, choosing actions, action text, choosing rules, rule text, and
 * the stop flag with a summary. SAVE_FILTER writes the filter with its rules and actions to the
 * database and clears the session draft. Exceptions are logged and leave a null template;
 * getFolderList and generateList build the folder option list used by the action-text step.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.filters.FilterAction;
import com.fenvivik.webtop.filters.FilterManager;
import com.fenvivik.webtop.filters.FilterRule;
import com.fenvivik.webtop.filters.MailFilter;
import com.fenvivik.webtop.filters.UserAction;
import com.fenvivik.webtop.filters.UserRule;
import com.fenvivik.webtop.people.Account;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AddEditFilter extends TopRequestHandler
    implements ContextRequestHandler {

    public String execute(UserContext userContext) throws RequestException
     {
        String tmplate = null;

        String action = userContext.request.getParameter("ACTION");
        // A missing ACTION becomes empty, which falls through to the first wizard page.
        if (action == null) action = "";

        Account account = (Account)userContext.session.getAttribute("ACCOUNT");

        MailFilter filter = (MailFilter)userContext.session.getAttribute("NEW_FILTER");

        try {

            // A new draft starts when none is in the session or on ADD; its sequence follows the
            // account's highest, so a maximum of 3 gives 4.
            if (filter == null || action.equals("ADD")) {
                filter = new MailFilter();
                filter.setAccountID(account.getAccountID());
                filter.setSequence(MailFilter.readMaxSequence(account.getAccountID()) + 1);
                filter.setActive(true);
            }

            if (action.equals("ADD")) {

                tmplate = "/email/addFilter1.vm";

            } else if (action.equals("EDIT")) {

                // EDIT replaces the draft with the stored filter, which is then kept in the
                // session for the following steps.
                filter = MailFilter.read(
                    Integer.parseInt(userContext.request.getParameter("FILTER_ID")));

                // A mismatch throws inside the try, so it is only logged and the caller gets a
                // null template.
                if (filter.getAccountID() != account.getAccountID())
                    throw new RequestException("You are not authorized to edit this filter!");

                tmplate = "/email/addFilter1.vm";

            } else if (action.equals("SET_SEND_RECEIVE")) {

                String str = userContext.request.getParameter("FILTER_NAME");
                // Absent or empty values leave the earlier value, so stepping back through the
                // wizard does not clear them.
                if (str != null && str.length() > 0)
                    filter.setFilterName(str);

                str = userContext.request.getParameter("SEND_OR_RECV");
                if (str != null && str.length() > 0)
                    filter.setSendOrReceive(str);

                userContext.context.put("actions", FilterManager.getActionObjects());
                tmplate = "/email/addFilter2.vm";

            } else if (action.equals("SET_ACTIONS")) {
                setActions(userContext, filter);

                // The folder options are needed by the next page, where actions that target a
                // folder pick one by ID.
                userContext.context.put("folderList", getFolderList(account));
                tmplate = "/email/addFilter3.vm";

            } else if (action.equals("SET_ACTION_TEXT")) {
                setActionText(userContext, filter);

                userContext.context.put("rules", FilterManager.getRuleObjects());
                tmplate = "/email/addFilter4.vm";

            } else if (action.equals("SET_RULES")) {
                setRules(userContext, filter);

                tmplate = "/email/addFilter5.vm";

            } else if (action.equals("SET_RULE_TEXT")) {
                setRuleText(userContext, filter);

                tmplate = "/email/addFilter6.vm";

            } else if (action.equals("SET_STOP_FILTERS")) {
                setStopFilters(userContext, filter);

                userContext.context.put("filterText", generateFilterText(filter));

                tmplate = "/email/addFilter7.vm";

            } else if (action.equals("SAVE_FILTER")) {
                saveFilter(filter);

                // The draft is removed only after a successful save; the check below keeps it from
                // being stored again.
                userContext.session.removeAttribute("NEW_FILTER");

                tmplate = new EmailOptions().execute(userContext);

            } else {
                tmplate = "/email/addFilter1.vm";
            }

            // Every other action, including an unknown one, writes the current draft back to the
            // session and exposes it to the template.
            if (!action.equals("SAVE_FILTER")) {
                userContext.session.setAttribute("NEW_FILTER", filter);
                userContext.context.put("filter", filter);
            }

        } catch (Exception e) {
            String err = "Exception in AddEditFilter: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }

        return tmplate;
    }

    /**
     * An ID of -1 marks a filter not yet stored, so it is inserted; otherwise it is updated and
     * its stored rules and actions are deleted, so removed ones vanish before the current lists
     * are reinserted.
     */
    private void saveFilter(MailFilter filter) throws SQLException {
        if (filter.getMailFilterID() == -1) {
            filter.insert();
        } else {
            filter.update();
            UserRule.delete(filter.getMailFilterID());
            UserAction.delete(filter.getMailFilterID());
        }

        FilterRule rule = null;

        ArrayList list = filter.getUserRules();

        for (int i=0; i < list.size(); i++) {
            rule = (FilterRule)list.get(i);
            // Each child takes the filter's ID as it stands after the insert or update.
            rule.setMailFilterID(filter.getMailFilterID());

            rule.insert();
        }

        FilterAction action = null;
        list = filter.getUserActions();

        for (int i=0; i < list.size(); i++) {
            action = (FilterAction)list.get(i);
            action.setMailFilterID(filter.getMailFilterID());

            action.insert();
        }
    }

    private void setStopFilters(UserContext userContext, MailFilter filter) {
        boolean stopFilters = false;

        // Only an exact "Y" sets the flag; a missing STOP_FILTERS parameter throws and is caught
        // in execute.
        if (userContext.request.getParameter("STOP_FILTERS").equals("Y"))
            stopFilters = true;

        filter.setStopFilters(stopFilters);
    }

    /**
     * Builds the HTML summary shown on the last wizard page from the direction, rules, actions and
     * stop flag.
     */
    public String generateFilterText(MailFilter filter) throws SQLException {
        StringBuffer t = new StringBuffer();

        if (filter.getSendOrReceive() != null) {
            // "S" means outbound and any other value means inbound; with no direction set, the
            // sentence is left out.
            if (filter.getSendOrReceive().equals("S")) {
                t.append("When I send an outbound email message\n\n");
            } else {
                t.append("When I receive an inbound email message\n\n");
            }
        }

        FilterRule rule = null;
        ArrayList rules = filter.getUserRules();
        if (rules != null && rules.size() > 0) {
            t.append("<br><br>which meets the following criteria:\n<br><ul>");

            for (int i=0; i < rules.size(); i++) {
                // Entries after the first are joined with "and "; a range rule with texts "10" and
                // "20" adds its rule text plus " is greater than 10 and less than 20<br>".
                if (i > 0) t.append("and ");

                rule = (FilterRule)rules.get(i);

                t.append(rule.getActionText());

                // input types 0 and 2 carry a single value, type 3 a range
                if (rule.getInputType() == UserRule.TEXT_INPUT ||
                    rule.getInputType() == UserRule.TEXTAREA_INPUT) {
                    t.append(" ").append(rule.getUserText1());
                }
                else if (rule.getInputType() == UserRule.MIN_MAX_INPUT) {
                    t.append(" is greater than ").append(rule.getUserText1())
                     .append(" and less than ").append(rule.getUserText2());
                }

                t.append("<br>\n");
            }
            t.append("\n</ul>");
        }

        FilterAction action = null;
        ArrayList actions = filter.getUserActions();
        if (actions != null && actions.size() > 0) {
            t.append("<br><br>I would like to \n<br><ul>");
            for (int i=0; i < actions.size(); i++) {
                if (i > 0) t.append("and ");

                action = (FilterAction)actions.get(i);

                t.append(action.getActionText());

                // input types 0 and 2 carry a single value, type 1 a folder id
                if (action.getInputType() == UserAction.TEXT_INPUT ||
                    action.getInputType() == UserAction.TEXTAREA_INPUT) {
                    t.append(" ").append(action.getUserText1());
                }
                else if (action.getInputType() == UserAction.FOLDER_LIST_INPUT) {
                    // The stored text is the folder ID from the option value written by
                    // generateList, so it is parsed and the folder name shown instead.
                    Folder f = Folder.read(Integer.parseInt(action.getUserText1()));
                    t.append(" ").append(f.getName());
                }

                t.append("<br>\n");
            }
            t.append("\n</ul>");
        }

        if (filter.getStopFilters())
            t.append("<br><br>After this filter executes, stop processing additional filters in the sequence.");
        else
            t.append("<br><br>After this filter executes, additional filters will continue to be processed in sequence.");

        return t.toString();
    }

    /**
     * Makes the action list match the checked boxes: each action name known to FilterManager that
     * appears as a request parameter is kept or created, and unchecked ones are removed.
     */
    private void setActions(UserContext userContext, MailFilter filter) throws Exception {
        ArrayList actionList = filter.getUserActions();
        if (actionList == null)
            actionList = new ArrayList();

        FilterAction actn = null;

        HashMap actions = FilterManager.getActions();

        // remove all actions not part of the new list
        // add new actions

        Iterator iterator = actions.keySet().iterator();
        String key = null;
        HashMap foundHM = new HashMap();

        while (iterator.hasNext()) {
            key = (String)iterator.next();

            if (userContext.request.getParameter(key) != null) {
                foundHM.put(key, "Y");

                int i = 0;
                // make sure action is not already in list
                for (i=0; i < actionList.size(); i++) {
                    actn = (FilterAction)actionList.get(i);
                    if (actn.getActionName().equals(key))
                        break;
                }

                // Only actions not already present are instantiated from their Class, so existing
                // actions keep the text entered earlier.
                if (i >= actionList.size()) {
                    // add action to list since it does not already exist
                    actionList.add(((Class)actions.get(key)).newInstance());
                }
            }
        }

        // Second pass drops the unchecked actions; i is decremented because remove shifts later
        // entries down. For example, [A,B] with B and C checked becomes [A,B,C], then [B,C].
        for (int i=0; i < actionList.size(); i++) {
            actn = (FilterAction)actionList.get(i);
            if (!foundHM.containsKey(actn.getActionName())) {
                actionList.remove(i);
                i--;
            }
        }

        filter.setUserActions(actionList);
    }

    /**
     * Reads each action's value from the "<actionName>_USER_TEXT_1" parameter; actions with no
     * input are left unchanged.
     */
    private void setActionText(UserContext userContext, MailFilter filter) throws Exception {
        ArrayList actionList = filter.getUserActions();

        FilterAction action;
        for (int i=0; i < actionList.size(); i++) {
            action = (FilterAction)actionList.get(i);

            // input type -1 takes no user text
            if (action.getInputType() != UserAction.NO_INPUT) {
                action.setUserText1(
                    userContext.request.getParameter(action.getActionName() + "_USER_TEXT_1"));
            }

            actionList.set(i, action);
        }

        filter.setUserActions(actionList);
    }

    /**
     * Applies the same keep, add and remove steps as setActions to the rule list, using the rule
     * names from FilterManager.
     */
    private void setRules(UserContext userContext, MailFilter filter) throws Exception {
        ArrayList ruleList = filter.getUserRules();
        if (ruleList == null)
            ruleList = new ArrayList();

        FilterRule rule = null;

        HashMap rules = FilterManager.getRules();

        Iterator iterator = rules.keySet().iterator();
        String key = null;
        HashMap foundHM = new HashMap();

        while (iterator.hasNext()) {
            key = (String)iterator.next();

            if (userContext.request.getParameter(key) != null) {
                foundHM.put(key, "Y");

                int i = 0;
                // make sure rule is not already in list
                for (i=0; i < ruleList.size(); i++) {
                    rule = (FilterRule)ruleList.get(i);
                    if (rule.getRuleName().equals(key))
                        break;
                }

                if (i >= ruleList.size()) {
                    ruleList.add(((Class)rules.get(key)).newInstance());
                }
            }
        }

        for (int i=0; i < ruleList.size(); i++) {
            rule = (FilterRule)ruleList.get(i);
            if (!foundHM.containsKey(rule.getRuleName())) {
                ruleList.remove(i);
                i--;
            }
        }

        filter.setUserRules(ruleList);
    }

    /**
     * Rules with input read two values, "<ruleName>_USER_TEXT_1" and "_USER_TEXT_2"; a missing
     * parameter sets null.
     */
    private void setRuleText(UserContext userContext, MailFilter filter) throws Exception {
        ArrayList ruleList = filter.getUserRules();

        FilterRule rule;
        for (int i=0; i < ruleList.size(); i++) {
            rule = (FilterRule)ruleList.get(i);

            // input type -1 takes no user text
            if (rule.getInputType() != UserRule.NO_INPUT) {
                rule.setUserText1(
                    userContext.request.getParameter(rule.getRuleName() + "_USER_TEXT_1"));

                rule.setUserText2(
                    userContext.request.getParameter(rule.getRuleName() + "_USER_TEXT_2"));

            }

            ruleList.set(i, rule);
        }

        filter.setUserRules(ruleList);
    }

    /**
     * Lists the folders under the account's "Email" folder as HTML options; the Email folder
     * itself is not included.
     */
    public static String getFolderList(Account account) throws SQLException
    {
        StringBuffer listText = new StringBuffer();

        Folder emailFolder = Folder.readFolderByName(account.getAccountID(), "Email");

        generateList(account.getAccountID(),
                     Folder.readChildren(emailFolder.getFolderID()),
                     listText, 0);

        return listText.toString();
    }

    /**
     * Depth-first: each folder is followed by its children one level deeper, indented by four
     * &nbsp; per level, so level 2 gets eight. Recursion stops at a null or empty child list.
     */
    public static void generateList(int accountID, ArrayList folders,
                                    StringBuffer list, int level)
        throws SQLException {
        if (folders == null || folders.size() == 0)
            return;

        Folder child = null;
        StringBuffer indent = new StringBuffer();
        for (int j=0; j < level; j++)
            indent.append("&nbsp;&nbsp;&nbsp;&nbsp;");

        for (int i=0; i < folders.size(); i++) {
            child = (Folder)folders.get(i);

            list.append("<option value=\"").append(child.getFolderID()).append("\">")
                .append(indent).append(child.getName()).append("\n");

            generateList(accountID, Folder.readChildren(child.getFolderID()), list, level+1);
        }
    }
}
