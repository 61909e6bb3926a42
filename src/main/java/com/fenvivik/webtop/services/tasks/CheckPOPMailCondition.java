package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskConditionInterface;
import com.fenvivik.webtop.people.EmailAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Used to schedule checking for new mail on POP accounts.
 */
public class CheckPOPMailCondition implements TaskConditionInterface {
    public static HashMap newMessages = new HashMap();

    private static final int ACCOUNTS_TO_CHECK_PER_ITERATION = 10;
    private static final int WAIT_SECONDS_PER_ITERATION = 10000;

    /**
     * Starts a CheckPOPMailThread for every POP account, in batches with a pause
     * between each batch.
     *
     * @return always null
     *
     * @exception java.lang.Exception when the database has problems returning a list of accounts.
     */
    public Object checkCondition() throws Exception {
        ArrayList accounts = EmailAccount.readAll();

        int numAccounts = accounts.size();
        // check the accounts in batches
        for (int i = 0; i < numAccounts; i += ACCOUNTS_TO_CHECK_PER_ITERATION) {
            // limit the number of threads making their connection in any one iteration
            for (int j = 0; j < ACCOUNTS_TO_CHECK_PER_ITERATION; j++) {
                if ((i + j) < numAccounts) {
                    try {
                        CheckPOPMailThread checkit = new CheckPOPMailThread();
                        checkit.acct = (EmailAccount) accounts.get(i + j);

                        // only connect and check for POP accounts
                        if (checkit.acct.getAccountType().equals("P")) {
                            checkit.start();
                        }
                    }
                    catch (Exception e) {
                        // catch the exception let us create another thread...
                        String errorMsg = "[" + (new Date()).toString() + "]: Error caught in CheckPOPMailCondition.checkCondition: " + e.toString();
                        ServiceManager.errorLog.log(errorMsg);
                    }
                }
            }

            // we want to have a break in between the loops though
            Thread.sleep(WAIT_SECONDS_PER_ITERATION);
        }

        return null;
    }
}
