// Stand-in for com.voightlib.service.tasks.TaskDefinition (framework not available): one scheduled task
// (condition class, action classes, interval) and its last run, written from the webtop's callers.
package com.voightlib.service.tasks;

import com.voightlib.service.ServiceManager;

import java.util.Date;
import java.util.List;

public class TaskDefinition {

    private String name;
    private String condition;
    private List actions;
    private int interval;
    private volatile Date lastRun;
    private volatile String lastError;

    public TaskDefinition(String name, String condition, List actions, int interval) {
        this.name = name;
        this.condition = condition;
        this.actions = actions;
        this.interval = interval;
    }

    public String getName() { return name; }
    public String getCondition() { return condition; }
    public List getActions() { return actions; }
    public int getInterval() { return interval; }
    public Date getLastRun() { return lastRun; }
    public String getLastError() { return lastError; }

    /** one tick: the condition's result (or this definition when there is none) goes to each action */
    public void runTask() {
        try {
            Object result = this;
            if (condition != null) {
                result = ((TaskConditionInterface)Class.forName(condition).getDeclaredConstructor().newInstance()).checkCondition();
            }
            if (result != null) {
                for (int i = 0; i < actions.size(); i++) {
                    ((TaskActionInterface)Class.forName((String)actions.get(i)).getDeclaredConstructor().newInstance()).runAction(result);
                }
            }
            lastError = null;
        } catch (Throwable e) {
            lastError = e.toString();
            ServiceManager.errorLog.log("Task " + name + " failed: " + e);
        }
        lastRun = new Date();
    }
}
