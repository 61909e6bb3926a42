package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.tasks.TaskActionInterface;

/**
 * Represents the action to move file to the appropriate folder
 */
public class MailFilterAction implements TaskActionInterface {
  /**
   * Currently performs no action.
   * @param obj Anything to perform the job.
   */
  public void runAction(Object obj) throws Exception {
  }
}
