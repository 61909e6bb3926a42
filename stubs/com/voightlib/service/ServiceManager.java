// Stand-in for com.voightlib.service.ServiceManager (framework not available): settings, logs,
// connection pool and request handler table, written from the webtop's callers.
package com.voightlib.service;

import com.voightlib.service.tasks.TaskManager;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class ServiceManager {

    public static ConnectionPool DBConnManager;
    public static Properties props;
    public static Properties taskProps;
    public static TaskManager taskManager;
    public static Hashtable requestObj;
    public static LogWriter errorLog, debugLog, accessLog;
    public static String saltString = "voightlib-webtop-salt";

    public static void initializeServices(String resource) {
        requestObj = new Hashtable();
        try {
            props = load(resource);
            taskProps = load("/tasks.properties");
        } catch (Exception e) {
            System.err.println("ServiceManager.initializeServices(" + resource + "): " + e);
        }
        Properties p = props != null ? props : new Properties();
        errorLog = new LogWriter(p.getProperty("errorLog"));
        debugLog = new LogWriter(p.getProperty("debugLog"));
        accessLog = new LogWriter(p.getProperty("accessLog"));
        if (props == null) {
            System.err.println("ServiceManager.initializeServices: resource " + resource + " not found");
            return;
        }
        try {
            DBConnManager = createConnectionPool();
        } catch (Exception e) {
            System.err.println("ServiceManager.initializeServices: no connection pool: " + e);
        }
    }

    public static ConnectionPool createConnectionPool() throws Exception {
        Class.forName(props.getProperty("jdbcdriver"));
        return new ConnectionPool(props.getProperty("jdbcURL"), props.getProperty("dbuser"), props.getProperty("dbpassword"),
                Integer.parseInt(props.getProperty("minConnections", "1").trim()),
                Integer.parseInt(props.getProperty("maxConnections", "10").trim()));
    }

    private static Properties load(String resource) throws Exception {
        InputStream in = ServiceManager.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }
}
