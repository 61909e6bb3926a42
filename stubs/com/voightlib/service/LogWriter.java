// Stand-in for the log writer type of com.voightlib.service.ServiceManager's logs (framework not available).
package com.voightlib.service;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogWriter {

    private File file;

    /** path null: messages go to System.err */
    public LogWriter(String path) {
        if (path != null) {
            file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
        }
    }

    public synchronized void log(String msg) {
        String line = "[" + new Date() + "] " + msg;
        if (file != null) {
            try {
                FileWriter out = new FileWriter(file, true);
                out.write(line + System.lineSeparator());
                out.close();
                return;
            } catch (IOException e) {
                System.err.println("LogWriter: cannot write " + file + ": " + e);
            }
        }
        System.err.println(line);
    }
}
