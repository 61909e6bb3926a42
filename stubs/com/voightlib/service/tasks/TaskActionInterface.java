// Stand-in for com.voightlib.service.tasks.TaskActionInterface (framework not available).
package com.voightlib.service.tasks;

public interface TaskActionInterface {

    void runAction(Object obj) throws Exception;
}
