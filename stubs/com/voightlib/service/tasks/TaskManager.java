// Stand-in for com.voightlib.service.tasks.TaskManager (framework not available): runs the tasks of
// ServiceManager.taskProps on daemon threads, written from the webtop's callers.
package com.voightlib.service.tasks;

import com.voightlib.service.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskManager {

    private HashMap tasks = new HashMap();

    public TaskManager() {
        Properties p = ServiceManager.taskProps;
        StringTokenizer names = new StringTokenizer(p.getProperty("tasks", ""), ",");
        while (names.hasMoreTokens()) {
            String name = names.nextToken().trim();
            ArrayList actions = new ArrayList();
            StringTokenizer acts = new StringTokenizer(p.getProperty(name + ".actions", ""), ",");
            while (acts.hasMoreTokens()) {
                actions.add(acts.nextToken().trim());
            }
            String cond = p.getProperty(name + ".condition");
            if (cond != null && cond.trim().length() == 0) {
                cond = null;
            }
            int interval = Integer.parseInt(p.getProperty(name + ".interval", "300").trim());
            tasks.put(name, new TaskDefinition(name, cond == null ? null : cond.trim(), actions, interval));
        }
        if (tasks.isEmpty()) {
            return;
        }
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(tasks.size(), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "task");
                t.setDaemon(true);
                return t;
            }
        });
        for (Iterator it = tasks.values().iterator(); it.hasNext();) {
            final TaskDefinition td = (TaskDefinition)it.next();
            scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    td.runTask();
                }
            }, Math.max(1, td.getInterval()), Math.max(1, td.getInterval()), TimeUnit.SECONDS);
        }
    }

    /** task name -> TaskDefinition */
    public HashMap getTaskDefinitions() {
        return tasks;
    }
}
