/*
 * Shuts the Webtop down on its own thread: it logs the shutdown, destroys the database connection
 * pools, then cleans all temporary files. Each step has its own try block, so a failure while
 * closing the pools is logged and the temp files are still cleaned.
 */
package com.fenvivik.webtop.utility;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.services.tasks.TempFileCleaner;

public class WebtopShutdownThread extends Thread
{
    /**
     * Flag set by the constructor; run tests it only in a branch that does nothing.
     */
    private boolean usingEmbeddedDB = false;

    public WebtopShutdownThread(boolean useEmb)
    {
        usingEmbeddedDB = useEmb;
    }

    public void run()
    {
        String msg = "shutting down the Webtop...\n\n";
        ServiceManager.accessLog.log(msg);
        System.out.println(msg);

        // shutdown the connection pools
        try
        {
            ServiceManager.DBConnManager.destroy(5000);
        }
        catch (Exception e)
        {
            String err = "Exception in WebtopShutdownThread (closing connection pool): "+
                e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }

        if (usingEmbeddedDB)
        {
            // the embedded database is not shut down here
        }

        //Clean the temp folder
        try
        {
            TempFileCleaner.cleanAllTempFiles();
        }
        catch (Exception e)
        {
            String err = "Exception in WebtopShutdownThread (cleaning temp files): "+
                e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
    } // end of run()

} // end of WebtopShutdownThread
