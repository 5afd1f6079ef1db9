package com.galnemex.tools.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Small helpers shared by the runner and the Selenium drivers.
 */
public class Utils
{
  public static String getCurrentTimeZoneAsString()
  {
    TimeZone timeZone = TimeZone.getDefault();
    return timeZone.getID() + " (" + timeZone.getDisplayName() + ")";
  }

  /**
   * Returns one entry per line of the printed stack trace, causes included.
   */
  public static List<String> getStackTraceLines(Throwable throwable)
  {
    StringWriter stringWriter = new StringWriter();
    throwable.printStackTrace(new PrintWriter(stringWriter));
    // \R matches \n, \r\n and other line breaks, so no \r stays at line ends; split drops trailing
    // empty lines.
    return Arrays.asList(stringWriter.toString().split("\\R"));
  }
}
