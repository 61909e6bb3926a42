package com.fenvivik.webtop.services.tasks;

import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskConditionInterface;

import java.io.File;

/**
 * Deletes the files in tempFileLocation older than minutesToCleanTempFiles minutes.
 */
public class TempFileCleaner implements TaskConditionInterface {

  public Object checkCondition() throws Exception {
    String minutes = ServiceManager.props.getProperty("minutesToCleanTempFiles");
    if (minutes != null && minutes.trim().length() > 0) {
      cleanTempFiles(System.currentTimeMillis() - Long.parseLong(minutes.trim()) * 60 * 1000);
    }
    return null;
  }

  /**
   * Deletes every file in tempFileLocation (at shutdown).
   */
  public static void cleanAllTempFiles() {
    cleanTempFiles(Long.MAX_VALUE);
  }

  private static void cleanTempFiles(long olderThan) {
    File[] files = new File(ServiceManager.props.getProperty("tempFileLocation")).listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile() && files[i].lastModified() < olderThan) {
        files[i].delete();
      }
    }
  }
}
