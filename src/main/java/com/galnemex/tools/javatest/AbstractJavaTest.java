/*
 * Runs a multi-user load test. The caller passes its arguments to abstractMain, registers one
 * instance per user with addSimulatedUser, then calls startUserThreads and waitUserThreadsEnd, in
 * that order: runUser reads the loop count that abstractMain sets, and only users registered
 * before the start get a thread. Each user thread calls the subclass hooks in a fixed order:
 * declareStatistics, executeUserStart, executeUserSession and executeUserSessionEnd once per loop,
 * then executeUserEnd. Meanwhile the subclass reports samples through the static statistic
 * methods. The argument values and statistics are static, so every user in the JVM shares them.
 * The statistics are guarded by the class lock and are read back only after every thread has been
 * joined.
 */
package com.galnemex.tools.javatest;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.StdoutLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Base of a load test with simulated users: each user runs in its own thread named User-<n> and
 * repeats its session loop; the statistics are shared by all users and summarized at the end.
 */
public abstract class AbstractJavaTest
{
  /**
   * StdoutLog's methods are synchronized on this one instance, so the lines that user threads
   * print do not interleave within a message.
   */
  protected static final StdoutLog stdoutLog = new StdoutLog();

  /**
   * These defaults hold when abstractMain does not see the matching flag: one user, one loop and
   * no debug output.
   */
  private static int argNumberOfUsers = 1;
  private static int argMaxLoops = 1;
  private static boolean argDebugExecution = false;
  private static boolean argDebugMeasuring = false;
  /**
   * Defaults to the JVM's working directory, so statistics.json lands there when -dataOutputDir is
   * not given.
   */
  private static File argDataOutputDirectory = new File(System.getProperty("user.dir"));

  /**
   * Neither list is locked; user threads never touch them, only addSimulatedUser, startUserThreads
   * and waitUserThreadsEnd.
   */
  private static final ArrayList<AbstractJavaTest> simulatedUserList = new ArrayList<>();
  private static final ArrayList<Thread> userThreadList = new ArrayList<>();

  // all statistics state below is guarded by the class lock
  private static final TreeMap<Integer, Statistic> statisticMap = new TreeMap<>();
  /**
   * Holds one entry per passed session loop, its duration in ms. Failed loops are only counted in
   * failedLoops, without a time.
   */
  private static final ArrayList<Long> passedLoopTimeList = new ArrayList<>();
  private static int failedLoops = 0;

  private final int userNumber;
  /**
   * Reset to -1 at the start of every loop; a value of 0 or more, set during the session, replaces
   * the measured wall time of that loop.
   */
  private long specificPassedLoopTimeDuration;

  public AbstractJavaTest(int userNumber)
  {
    this.userNumber = userNumber;
  }

  /**
   * Every user thread calls this at its start, so the same ids get declared once per user and
   * declareStatistic keeps only the first.
   */
  public abstract void declareStatistics();

  public abstract void executeUserStart(int userNumber) throws Exception;

  /**
   * A return value of 0 counts the loop as passed; any other value counts it as failed and is
   * handed on to executeUserSessionEnd.
   */
  public abstract int executeUserSession(int userNumber, int sessionLoopNumber) throws Exception;

  public abstract void executeUserSessionEnd(int sessionStatus, int userNumber, int sessionLoopNumber) throws Exception;

  public abstract void executeUserEnd(int userNumber) throws Exception;

  // *************************************************************************************************************************************************

  /**
   * Reads the common main arguments; a flag that takes a value counts only when a value follows it.
   * Other arguments are left to the subclass.
   */
  protected static void abstractMain(String[] args)
  {
    for (int x = 0; x < args.length; x++)
    {
      if (args[x].equals("-debugExecution"))
      {
        argDebugExecution = true;
      }
      else if (args[x].equals("-debugMeasuring"))
      {
        argDebugMeasuring = true;
      }
      else if (args[x].equals("-users") && x < args.length - 1)
      {
        // The ++x consumes the value so it is not examined again as a flag; for example
        // {"-users","2","-maxLoops","3"} gives 2 users and 3 loops. A trailing "-users" with no
        // value, or an unknown argument, matches no branch and is ignored.
        argNumberOfUsers = parseNumberArg(args[x], args[++x]);
      }
      else if (args[x].equals("-maxLoops") && x < args.length - 1)
      {
        argMaxLoops = parseNumberArg(args[x], args[++x]);
      }
      else if (args[x].equals("-dataOutputDir") && x < args.length - 1)
      {
        argDataOutputDirectory = new File(args[++x]);
      }
    }
  }

  private static int parseNumberArg(String argName, String argValue)
  {
    try
    {
      return Integer.parseInt(argValue);
    }
    catch (NumberFormatException nfe)
    {
      // For example, "-users two" ends with "Main argument -users is not a number: two". Negative
      // numbers parse without error.
      throw new IllegalArgumentException("Main argument " + argName + " is not a number: " + argValue);
    }
  }

  protected static int getArgNumberOfUsers()
  {
    return argNumberOfUsers;
  }

  protected static boolean isArgDebugExecution()
  {
    return argDebugExecution;
  }

  protected static boolean isArgDebugMeasuring()
  {
    return argDebugMeasuring;
  }

  protected static File getArgDataOutputDirectory()
  {
    return argDataOutputDirectory;
  }

  // *************************************************************************************************************************************************

  protected static void addSimulatedUser(AbstractJavaTest simulatedUser)
  {
    simulatedUserList.add(simulatedUser);
  }

  protected static void startUserThreads()
  {
    for (AbstractJavaTest simulatedUser : simulatedUserList)
    {
      // The thread name shows in every StdoutLog line this user prints, for example "User-1".
      Thread userThread = new Thread(simulatedUser::runUser, "User-" + simulatedUser.userNumber);
      userThreadList.add(userThread);
      userThread.start();
    }
  }

  /**
   * Waits for all user threads, then logs the summary and writes it to statistics.json in the data
   * output directory.
   */
  protected static void waitUserThreadsEnd() throws InterruptedException, IOException
  {
    for (Thread userThread : userThreadList)
    {
      // The threads are joined in start order, so this returns only after every user has ended,
      // whether normally or by exception.
      userThread.join();
    }
    // This takes the same lock as the static synchronized statistic methods.
    synchronized (AbstractJavaTest.class)
    {
      JsonArray statisticsArray = new JsonArray();
      for (Statistic statistic : statisticMap.values())
      {
        JsonObject o = statistic.toJsonObject();
        // minValue is absent when a statistic has no samples, so the log shows "-" instead of
        // min/avg/max.
        String minAvgMax = (o.get("minValue") == null) ? "-" : o.get("minValue") + "/" + o.get("averageValue") + "/" + o.get("maxValue");
        stdoutLog.message(7, "Statistic " + o.getString("title", "") + " [" + o.getString("unit", "") + "]: started = " + o.get("startedCount") + ", passed = " + o.get("passedCount") + ", failed = " + o.get("failedCount") + ", min/avg/max = " + minAvgMax);
        statisticsArray.add(o);
      }
      JsonObject sessionLoopsObject = new JsonObject();
      sessionLoopsObject.add("passedCount", passedLoopTimeList.size());
      sessionLoopsObject.add("failedCount", failedLoops);
      // With no passed loop the list is empty, and LongSummaryStatistics then reports an average
      // of 0.0, which is written as 0.
      sessionLoopsObject.add("averagePassedLoopTime", Math.round(summarize(passedLoopTimeList).getAverage()));
      stdoutLog.message(7, "Session loops: passed = " + sessionLoopsObject.get("passedCount") + ", failed = " + failedLoops + ", average passed loop time = " + sessionLoopsObject.get("averagePassedLoopTime") + " ms");

      JsonObject mainObject = new JsonObject();
      mainObject.add("statisticsArray", statisticsArray);
      mainObject.add("sessionLoops", sessionLoopsObject);
      File statisticsFile = new File(argDataOutputDirectory, "statistics.json");
      // FileUtils creates the missing parent directories, and an existing statistics.json is
      // overwritten.
      FileUtils.writeStringToFile(statisticsFile, mainObject.toString(), StandardCharsets.UTF_8);
      stdoutLog.message(7, "Statistics written to " + statisticsFile.getPath());
    }
  }

  private void runUser()
  {
    try
    {
      declareStatistics();
      executeUserStart(userNumber);
      for (int sessionLoopNumber = 1; sessionLoopNumber <= argMaxLoops; sessionLoopNumber++)
      {
        // Without this reset, a duration set in an earlier loop would be reused for a loop that
        // sets none.
        specificPassedLoopTimeDuration = -1;
        long startTime = System.currentTimeMillis();
        int sessionStatus = executeUserSession(userNumber, sessionLoopNumber);
        // For example, if the session calls setSpecificPassedLoopTimeDuration(250) but takes 1200
        // ms, the loop is recorded as 250 ms; otherwise the 1200 ms wall time is used.
        long loopTime = (specificPassedLoopTimeDuration >= 0) ? specificPassedLoopTimeDuration : System.currentTimeMillis() - startTime;
        // The loop is recorded before executeUserSessionEnd runs, so it still counts if that hook
        // throws.
        addSessionLoop(sessionStatus, loopTime);
        executeUserSessionEnd(sessionStatus, userNumber, sessionLoopNumber);
      }
      executeUserEnd(userNumber);
    }
    catch (Exception ex)
    {
      // An exception ends only this user: its remaining loops and executeUserEnd are skipped, and
      // a loop whose session threw is counted neither as passed nor as failed.
      stdoutLog.message(9, "User " + userNumber + " ended by exception", ex);
    }
  }

  private static synchronized void addSessionLoop(int sessionStatus, long loopTime)
  {
    if (sessionStatus == 0)
    {
      passedLoopTimeList.add(loopTime);
    }
    else
    {
      failedLoops++;
    }
    if (argDebugMeasuring)
    {
      stdoutLog.message(7, "Session loop " + (sessionStatus == 0 ? "passed in " + loopTime + " ms" : "failed with status " + sessionStatus));
    }
  }

  // *************************************************************************************************************************************************

  /**
   * Declares a statistic once; the users that declare the same id again keep the first declaration.
   */
  protected static synchronized void declareStatistic(int statisticId, String statisticType, String title, String subtitle, String yAxisTitle, String unit, int sortPosition, boolean addToSummaryStatistic, String infoText)
  {
    // The first declaration of an id wins; later calls with different titles or units change
    // nothing.
    if (!statisticMap.containsKey(statisticId))
    {
      JsonObject declarationObject = new JsonObject();
      declarationObject.add("statisticId", statisticId);
      declarationObject.add("statisticType", statisticType);
      declarationObject.add("title", title);
      declarationObject.add("subtitle", subtitle);
      declarationObject.add("yAxisTitle", yAxisTitle);
      declarationObject.add("unit", unit);
      declarationObject.add("sortPosition", sortPosition);
      declarationObject.add("addToSummaryStatistic", addToSummaryStatistic);
      declarationObject.add("infoText", infoText);
      statisticMap.put(statisticId, new Statistic(declarationObject));
    }
  }

  protected static synchronized void registerSampleStart(int statisticId)
  {
    // The id must be declared first; otherwise get returns null and this throws a
    // NullPointerException. The same holds for the two methods below.
    statisticMap.get(statisticId).startedCount++;
  }

  protected static synchronized void addSampleLong(int statisticId, long value)
  {
    // Each sample raises passedCount by one in the summary. Nothing ties it to startedCount.
    statisticMap.get(statisticId).sampleValueList.add(value);
    if (argDebugMeasuring)
    {
      stdoutLog.message(7, "Statistic " + statisticId + " sample = " + value);
    }
  }

  protected static synchronized void addSampleError(int statisticId, String errorSubject, String errorSeverity, String errorType, List<String> errorLogLines, List<String> errorContextLines)
  {
    JsonObject errorObject = new JsonObject();
    errorObject.add("subject", errorSubject);
    errorObject.add("severity", errorSeverity);
    errorObject.add("type", errorType);
    errorObject.add("logLinesArray", toJsonArray(errorLogLines));
    errorObject.add("contextLinesArray", toJsonArray(errorContextLines));
    // Each error object raises failedCount by one in the summary.
    statisticMap.get(statisticId).errorsArray.add(errorObject);
    if (argDebugMeasuring)
    {
      stdoutLog.message(7, "Statistic " + statisticId + " error = " + errorType + " | " + errorSubject);
    }
  }

  /**
   * Call this from within executeUserSession, on the user's own thread, with a value in ms. A
   * negative value leaves the measured wall time in place.
   */
  protected void setSpecificPassedLoopTimeDuration(long passedLoopTimeDuration)
  {
    specificPassedLoopTimeDuration = passedLoopTimeDuration;
  }

  private static JsonArray toJsonArray(List<String> stringList)
  {
    JsonArray jsonArray = new JsonArray();
    for (String s : stringList)
    {
      jsonArray.add(s);
    }
    return jsonArray;
  }

  private static LongSummaryStatistics summarize(List<Long> valueList)
  {
    // For an empty list this reports a count of 0 and an average of 0.0, but min and max are
    // Long.MAX_VALUE and Long.MIN_VALUE, which is why toJsonObject leaves them out when there are
    // no samples.
    return valueList.stream().mapToLong(Long::longValue).summaryStatistics();
  }

  /**
   * The declared attributes of one statistic with its started count, sample values and errors.
   */
  private static class Statistic
  {
    private final JsonObject declarationObject;
    private int startedCount = 0;
    private final ArrayList<Long> sampleValueList = new ArrayList<>();
    private final JsonArray errorsArray = new JsonArray();

    private Statistic(JsonObject declarationObject)
    {
      this.declarationObject = declarationObject;
    }

    private JsonObject toJsonObject()
    {
      // Copying into a new object leaves the declaration unchanged and puts its attributes first
      // in the JSON, ahead of the counts that follow.
      JsonObject o = new JsonObject().merge(declarationObject);
      o.add("startedCount", startedCount);
      o.add("passedCount", sampleValueList.size());
      o.add("failedCount", errorsArray.size());
      if (!sampleValueList.isEmpty())
      {
        LongSummaryStatistics summary = summarize(sampleValueList);
        o.add("minValue", summary.getMin());
        // The average is rounded to the nearest long; for example, samples 10 and 11 average 10.5,
        // written as 11.
        o.add("averageValue", Math.round(summary.getAverage()));
        o.add("maxValue", summary.getMax());
      }
      JsonArray sampleValuesArray = new JsonArray();
      for (long value : sampleValueList)
      {
        sampleValuesArray.add(value);
      }
      o.add("sampleValuesArray", sampleValuesArray);
      // Unlike the sample values, the errors array is added as the same instance, not rebuilt.
      o.add("errorsArray", errorsArray);
      return o;
    }
  }
}
