package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.elements.Email;

/**
 * The UndeliverableEmailThread class sends off an email's undeliverable 
 * message on its own thread.
 */
public class UndeliverableEmailThread extends Thread
{
    private Email email = null;

    public UndeliverableEmailThread(Email e)
    {
        email = e;
    }

    public void run()
    {
        try
        {
            // Any failure is logged and ends the thread, and the caller is not told.
            email.sendUndeliverableMessage();
        }
        catch (Exception e)
        {
           String err = "Exception in UndeliverableEmailThread: "+e.toString();
           ServiceManager.errorLog.log(err);
           System.out.println(err);
        }
    } // end of run()

} // end of UndeliverableEmailThread
