/*
 * Shared base for the browser-specific test classes. abstractSetUp routes root-logger output
 * through StdoutLogFilter and attaches a per-user UserBrowserLogHandler. The subclass then starts
 * the WebDriver, with its service log captured in driverServiceOutputStream. abstractTearDown
 * quits the driver, detaches the handler and prints the logs in one locked block. Static helpers
 * read run options from system properties and take the user number from the thread name; instance
 * helpers take screenshots from the current driver.
 */
package com.galnemex.selenium.seleniumdriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

/**
 * Superclass for user operations with Selenium WebDriver for web tests.
 * 
 */
public abstract class AbstractDriver {

  /**
   * Kept at runtime so the browser type on a test class can be read by reflection; the Chrome and
   * Firefox bases set it from the constants below.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE})
  public @interface WebBrowserType {
      String type() default "";
  }

  /**
   * Millisecond-precision timestamp pattern for every log line; one instance is shared, so
   * formatDate locks it.
   */
  private final static SimpleDateFormat sdf        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  //
  public final static String WEB_BROWSER_TYPE_CHROME  = "Chrome";
  public final static String WEB_BROWSER_TYPE_EDGE    = "Edge";
  public final static String WEB_BROWSER_TYPE_FIREFOX = "Firefox";
  public final static HashSet<String> VALID_WEB_BROWSER_TYPES_SET = new HashSet<>(Arrays.asList(WEB_BROWSER_TYPE_CHROME, WEB_BROWSER_TYPE_EDGE, WEB_BROWSER_TYPE_FIREFOX));
  //
  public  Logger                    logger;
  /**
   * Final and created with each instance, so a subclass can hand it to its driver service builder;
   * the service log collected there is read back only in abstractTearDown.
   */
  public  final ByteArrayOutputStream driverServiceOutputStream = new ByteArrayOutputStream();
  public  WebDriver                 driver;
  public  Map<String, Object>       vars;
  public  JavascriptExecutor        js;
  //
  // put the driver-service-outputstream on stdout all together (not intertwined with every other servers output)
  private static final Integer     stdoutDumpLock = Integer.valueOf(1);
  private final StdoutLogFilter    stdoutLogFilter      = new StdoutLogFilter();
  private UserBrowserLogHandler     userBrowserLogHandler;
  


  public static boolean isArgDebugExecution() {
    // Only the exact, case-sensitive value true enables debug mode; an unset property or TRUE
    // gives false.
    return (System.getProperty("ArgDebugExecution", "").compareTo("true") == 0);
  }
  
  public static boolean isArgDebugMeasuring() {
    return (System.getProperty("ArgDebugMeasuring", "").compareTo("true") == 0);
  }

  public static File getArgDataOutputDirectory() {
    String argDataOutputDir = System.getProperty("ArgDataOutputDir", "");
    if (argDataOutputDir.length() > 0) {
      return new File(argDataOutputDir);
    } else {
      return null;
    }
  }
  
  /**
   * User threads are expected to be named User- followed by a number: User-12 gives 12, while
   * User-x or main give -1.
   */
  public static int getUserNumber() {
    String threadName = Thread.currentThread().getName();

    if (threadName.startsWith("User-")) {
      try {
        return Integer.parseInt(threadName.substring(5));
      } catch (Exception ex) {
        return -1;
      }
    } else {
      return -1;
    }
  }
  
  /**
   * Reads the property UserInputField_ plus the name, so login reads UserInputField_login, falling
   * back to defaultValue.
   */
  public static String getUserInputField(final String variableName, final String defaultValue) {
    return System.getProperty("UserInputField_" + variableName, defaultValue);
  }
  
  public void abstractSetUp() {
    // Configure the logger
    logger = Logger.getLogger(""); // root logger
    if (isArgDebugExecution()) {
      logger.setLevel(Level.FINE);
    } else {
      logger.setLevel(Level.INFO);
    }
    // The filter on the root logger and on every existing root handler prints records to stdout
    // and rejects them, so those handlers never write the records themselves.
    logger.setFilter(this.stdoutLogFilter);
    for (Handler handler : logger.getHandlers()) {
      handler.setLevel(Level.INFO);
      handler.setFilter(this.stdoutLogFilter);
    }
    //
    // Configure the web browser log handler
    this.userBrowserLogHandler = new UserBrowserLogHandler(getUserNumber());
    if (isArgDebugExecution()) {
      this.userBrowserLogHandler.setLevel(Level.FINE);
    } else {
      this.userBrowserLogHandler.setLevel(Level.INFO);
    }
    // The root logger is process-wide, so this handler collects records that reach the root from
    // any logger until abstractTearDown removes it.
    logger.addHandler(this.userBrowserLogHandler);
  }
  
  public void abstractTearDown() {
    try {
      this.driver.quit();
    } finally {
      // remove the web browser log handler, even when the driver is missing or fails to quit
      logger.removeHandler(this.userBrowserLogHandler);
    }
    // flush the remaining handlers
    for (Handler handler : logger.getHandlers()) {
      handler.flush();
    }
    // dump the logs on stdout, one thread at a time
    synchronized (stdoutDumpLock) {
      // The lock keeps the dumps of concurrent user threads from interleaving; the driver service
      // log is printed only in debug mode, the browser log always.
      if (isArgDebugExecution()) {
        dumpDriverServiceLogToStdout();
      }
      dumpWebBrowserLogToStdout();
    }
  }

  private List<String> getDriverServiceOutputLines() {
    try {
      this.driverServiceOutputStream.flush();
    } catch (IOException iex) {
      iex.printStackTrace();
    }
    String driverServiceOutput = this.driverServiceOutputStream.toString(StandardCharsets.UTF_8);
    // Splits on any line-break sequence; trailing empty lines are dropped, and an empty stream
    // still yields one empty line.
    return Arrays.asList(driverServiceOutput.split("\\R"));
  }
  
  private void dumpDriverServiceLogToStdout() {
    String currentThreadName = Thread.currentThread().getName();
    System.out.println(currentThreadName + " | --- vvv --- Selenium Driver Service --- vvv ---");
    int lineNumber = 0;
    for (String line : getDriverServiceOutputLines()) {
      lineNumber++;
      System.out.println(currentThreadName + " | [" + lineNumber + "] " + line);
    }
    System.out.println(currentThreadName + " | --- ^^^ --- Selenium Driver Service --- ^^^ ---");
  }

  private void dumpWebBrowserLogToStdout() {
    String currentThreadName = Thread.currentThread().getName();
    // The count is read before getFormattedLogLines clears the buffer; the lines get no thread
    // prefix because each already carries its timestamp and user.
    System.out.println(currentThreadName + " | --- vvv --- Web Browser Log | Level = " + this.userBrowserLogHandler.getLevel().toString() + " | Lines = " + Integer.toString(this.userBrowserLogHandler.getNumberOfLogLines()) + " --- vvv ---");
    for (String line : this.userBrowserLogHandler.getFormattedLogLines(true)) {
      System.out.println(line);
    }
    System.out.println(currentThreadName + " | --- ^^^ --- Web Browser Log | Level = " + this.userBrowserLogHandler.getLevel().toString() + " --- ^^^ ---");
  }
  
  public static String formatDate(long millis) {
    // SimpleDateFormat is not thread-safe and is shared by all user threads
    synchronized (sdf) {
      return sdf.format(new Date(millis));
    }
  }

  public void takeScreenshotAsFile(File file) throws IOException {
    FileUtils.writeByteArrayToFile(file, takeScreenshotAsBinary());
  }

  public File takeScreenshotAsTestJobOutFile(String fileName) throws IOException {
    // The path is relative to the working directory, one level up in an out folder; commons-io
    // creates missing parent directories.
    final File file = new File(".." + File.separator + "out" + File.separator + fileName);
    FileUtils.writeByteArrayToFile(file, takeScreenshotAsBinary());
    return file;
  }

  public byte[] takeScreenshotAsBinary() {
    // Works only when driver implements TakesScreenshot; otherwise the cast throws
    // ClassCastException.
    return ((TakesScreenshot)driver).getScreenshotAs(OutputType.BYTES);
  }

  public String takeScreenshotAsBase64() {
    return ((TakesScreenshot)driver).getScreenshotAs(OutputType.BASE64);
  }
 
}
