/*
 * Log handler that buffers records in memory as formatted text lines, tagged with one user number,
 * until getFormattedLogLines hands them out. Each record becomes one line with timestamp, user,
 * level, source class and message, followed by one line per stack-trace line when it carries a
 * throwable. Every access to the buffer synchronizes on the list.
 */
package com.galnemex.selenium.seleniumdriver;

import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class UserBrowserLogHandler extends StreamHandler {

  /**
   * Messages longer than this are cut: a 6000-char message keeps its first 5000 chars and gains a
   * note naming the limit.
   */
  private static final int MAX_MESSAGE_LENGTH = 5000;
  private final int userNumber;
  private final ArrayList<String> logLinesList = new ArrayList<>();
  
  public UserBrowserLogHandler(int userNumber) {
    this.userNumber = userNumber;
  }
  
  @Override
  public void publish(LogRecord logRecord) { 
    synchronized (this.logLinesList) {  // publish may be called from several threads
      String message = logRecord.getMessage();
      if (message != null) {
        if (message.length() > MAX_MESSAGE_LENGTH) {
          message = message.substring(0, MAX_MESSAGE_LENGTH) + " ... [truncated after " + Integer.toString(MAX_MESSAGE_LENGTH) + " chars]";
        } 
      }
      this.logLinesList.add(
        AbstractDriver.formatDate(logRecord.getMillis()) + 
        " | User-" + Integer.toString(this.userNumber) + 
        " | " + logRecord.getLevel() + 
        " | class = " + logRecord.getSourceClassName() + 
        ", message = " + message);
      if (logRecord.getThrown() != null) {
        for (String stackDumpLine: Utils.getStackTraceLines(logRecord.getThrown())) {
          this.logLinesList.add(AbstractDriver.formatDate(logRecord.getMillis()) + " | User-" + Integer.toString(this.userNumber) + " | " + logRecord.getLevel() + " | stack-dump = " + stackDumpLine);
        }
      }
    }
  }

  public int getUserNumber() {
    return this.userNumber;
  }
  
  public int getNumberOfLogLines() {
    synchronized (this.logLinesList) {
      return this.logLinesList.size();
    }
  }
  
  /**
   * The copy is made under the lock, so later publishes never change the returned list; with
   * clearLog the buffer starts again empty and getNumberOfLogLines drops to 0.
   */
  public List<String> getFormattedLogLines(boolean clearLog) {
    synchronized (this.logLinesList) {
      final ArrayList<String> resultList = new ArrayList<>(this.logLinesList);
      if (clearLog) {
        this.logLinesList.clear();
      }
      return resultList;
    }
  }
}
