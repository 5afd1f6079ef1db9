/*
 * Log filter that prints each record it is asked about to stdout, with timestamp, level, source
 * class and raw message, plus one line for each stack-trace line, and then rejects the record.
 */
package com.galnemex.selenium.seleniumdriver;

import com.galnemex.tools.lib.Utils;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class StdoutLogFilter implements Filter {

  @Override
  public boolean isLoggable(LogRecord logRecord) {
    System.out.println(AbstractDriver.formatDate(logRecord.getMillis()) + " | " + logRecord.getLevel() + " | class = " + logRecord.getSourceClassName() + ", message = " + logRecord.getMessage());
    if (logRecord.getThrown() != null) {
      for (String stackDumpLine: Utils.getStackTraceLines(logRecord.getThrown())) {
        System.out.println(AbstractDriver.formatDate(logRecord.getMillis()) + " | " + logRecord.getLevel() + " | " + stackDumpLine);
      }
    }
    // Returning false means a logger or handler using this filter never publishes the record
    // itself, so stdout is its only output.
    return false;  // do not log to the log handlers
  }
}
