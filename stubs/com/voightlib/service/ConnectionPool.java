// Stand-in for the JDBC connection pool of com.voightlib.service.ServiceManager (framework not available).
package com.voightlib.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

public class ConnectionPool {

    private String url, user, password;
    private int max;
    private ArrayList free = new ArrayList();
    private ArrayList used = new ArrayList();

    public ConnectionPool(String url, String user, String password, int min, int max) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.max = max;
        try {
            for (int i = 0; i < min; i++) {
                free.add(DriverManager.getConnection(url, user, password));
            }
        } catch (SQLException e) {
            System.err.println("ConnectionPool: cannot open connection to " + url + ": " + e);
        }
    }

    /** a free or new connection, or null when none can be had */
    public synchronized Connection getConnection() {
        Connection con = null;
        while (con == null && !free.isEmpty()) {
            con = (Connection)free.remove(free.size() - 1);
            try {
                if (con.isClosed()) {
                    con = null;
                }
            } catch (SQLException e) {
                close(con);
                con = null;
            }
        }
        if (con == null) {
            if (used.size() >= max) {
                return null;
            }
            try {
                con = DriverManager.getConnection(url, user, password);
            } catch (SQLException e) {
                System.err.println("ConnectionPool: cannot open connection to " + url + ": " + e);
                return null;
            }
        }
        used.add(con);
        return con;
    }

    public synchronized void freeConnection(Connection con) {
        if (con == null) {
            return;
        }
        if (used.remove(con)) {
            free.add(con);
            notifyAll();
        } else {
            close(con);
        }
    }

    /** waits up to waitMillis for connections in use to come back, then closes all */
    public synchronized void destroy(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        long left;
        while (!used.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        final ArrayList all = new ArrayList(free);
        all.addAll(used);
        free.clear();
        used.clear();
        // an embedded database closing inside a shutdown hook may wait for itself: never wait past the limit
        Thread closer = new Thread() {
            public void run() {
                for (int i = 0; i < all.size(); i++) {
                    close((Connection)all.get(i));
                }
            }
        };
        closer.setDaemon(true);
        closer.start();
        try {
            closer.join(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
        }
    }

    public synchronized int getUseCount() {
        return used.size();
    }

    /** connections held by the pool, free and in use */
    public synchronized int getSize() {
        return free.size() + used.size();
    }

    private void close(Connection con) {
        try {
            con.close();
        } catch (SQLException e) {
        }
    }
}
