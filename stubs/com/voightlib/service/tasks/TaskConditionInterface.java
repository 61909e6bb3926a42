// Stand-in for com.voightlib.service.tasks.TaskConditionInterface (framework not available).
package com.voightlib.service.tasks;

public interface TaskConditionInterface {

    /** non-null result: the task's actions run with it */
    Object checkCondition() throws Exception;
}
