/*
 * Prints log lines to standard output; all three overloads end in the single-line one and lock the
 * same instance.
 */
package com.galnemex.tools.lib;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Writes one stdout line per message with time, thread name and level: 6 and 7 are information, 8
 * warning, 9 error and 10 fatal.
 */
public class StdoutLog
{
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  public synchronized void message(int level, String message)
  {
    String prefix = LocalDateTime.now().format(DATE_TIME_FORMATTER) + " | " + Thread.currentThread().getName() + " | " + getLevelName(level) + " | ";
    System.out.println(prefix + message);
  }

  public synchronized void message(int level, String message, Throwable throwable)
  {
    // The lock is reentrant, so holding it across both calls keeps the stack trace lines right
    // after their message, with no other thread's line between them.
    message(level, message);
    message(level, Utils.getStackTraceLines(throwable));
  }

  public synchronized void message(int level, List<String> messageList)
  {
    for (String message : messageList)
    {
      message(level, message);
    }
  }

  private static String getLevelName(int level)
  {
    switch (level)
    {
      case 8:
        return "WARNING";
      case 9:
        return "ERROR";
      case 10:
        return "FATAL";
      default:
        // Levels 6 and 7, and any value outside 6 to 10, print as INFO.
        return "INFO";
    }
  }
}
