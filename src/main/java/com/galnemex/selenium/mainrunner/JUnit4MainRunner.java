/*
 * Runs configured JUnit 4 test methods as a load test: each simulated user is one instance of this
 * class, and each session runs every configured method once and records its run time or its first
 * failure as a sample. The main method reads the JSON config named by -JUnitConfigFile and copies
 * the debug and output arguments and the user input fields into system properties. It then
 * resolves each configured class by name, creates the users, and starts and waits for their
 * threads. The config lives in one static field shared by all instances. The method
 * executeUserSession looks up statistic ids by the same class#method key that declareStatistics
 * filled on that instance, so that map must be filled first.
 */
package com.galnemex.selenium.mainrunner;

import com.galnemex.tools.javatest.AbstractJavaTest;
import com.galnemex.tools.lib.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class JUnit4MainRunner extends AbstractJavaTest
{
  /**
   * The value is the path of the JSON config file that main reads into jUnitConfigExecution.
   */
  public static final String JUNIT_CONFIG_FILE_MAIN_ARG = "-JUnitConfigFile";

  /**
   * The file is looked up in the parent of the working directory, and its userInputFieldsFileName
   * entry names a JSON file in the working directory itself.
   */
  public static final String TESTJOB_PROPERTIES_FILE_NAME = ".testjob.properties";

  /**
   * Shared by every simulated user; it stays null until main has read the config, which happens
   * before any instance is created.
   */
  private static JUnitConfigExecution jUnitConfigExecution = null;

  public static void main(String[] args)
  {
    // Converts bytes to MB by integer division, so 4294967296 bytes logs as 4096 MB.
    stdoutLog.message(7, "Max. Java Memory = " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB");
    stdoutLog.message(7, "Time Zone = " + Utils.getCurrentTimeZoneAsString());

    try
    {
      // pre-process common main arguments:
      abstractMain(args);

      // read JUnit specific main arguments:
      for (int x = 0; x < args.length; x++)
      {
        // The match is exact and case-sensitive. The bound check ignores the flag when it is the
        // last argument and has no value, and x++ keeps the path from being scanned as another
        // flag. If the flag appears twice, the later file wins.
        if (args[x].compareTo(JUNIT_CONFIG_FILE_MAIN_ARG) == 0 && x < args.length - 1)
        {
          jUnitConfigExecution = readJUnitConfigFromFile(args[x + 1]);
          x++;
        }
      }
      if (jUnitConfigExecution == null)
      {
        throw new IllegalArgumentException("Main argument " + JUNIT_CONFIG_FILE_MAIN_ARG + " missing");
      }
      stdoutLog.message(7, "--- vvv --- JUnit execution arguments --- vvv ---");
      stdoutLog.message(7, JUNIT_CONFIG_FILE_MAIN_ARG + " = " + jUnitConfigExecution.toJsonObject().toString());
      stdoutLog.message(7, "--- ^^^ --- JUnit execution arguments --- ^^^ ---");
      // pass main arguments to System properties:
      System.setProperty("ArgDebugExecution", "" + isArgDebugExecution());
      // The values are stored as strings, so tests running inside this JVM read them back with
      // System.getProperty.
      System.setProperty("ArgDebugMeasuring", "" + isArgDebugMeasuring());
      System.setProperty("ArgDataOutputDir", getArgDataOutputDirectory().getPath());

      // This runs before any test class is loaded or run, so the UserInputField_ properties are
      // already set when tests read them.
      processUserInputFields();

      // determine JUnit classes to be executed:
      for (JUnitConfigExecutionClass jUnitConfigExecutionClass : jUnitConfigExecution.getjUnitConfigExecutionClassList())
      {
        // An unknown class name throws ClassNotFoundException here, before any user exists, and
        // the outer catch then ends the process with status 1.
        Class clazz = Class.forName(jUnitConfigExecutionClass.getExecutingClassName());
        jUnitConfigExecutionClass.setExecutingClass(clazz);
      }

      // create simulated main user objects:
      for (int x = 0; x < getArgNumberOfUsers(); x++)
      {
        // The constructor registers each instance, so three users get numbers 1, 2 and 3.
        new JUnit4MainRunner(x + 1);
      }

      // run- execute all simulated users:
      stdoutLog.message(7, "[Start of Test]");
      try
      {
        startUserThreads();
        waitUserThreadsEnd();
      }
      catch (InterruptedException ie)
      {
        // An interrupt is only logged: the run still reaches the normal end message and does not
        // exit with an error status.
        stdoutLog.message(8, "Test aborted by InterruptedException");
      }
      stdoutLog.message(7, "[End of Test]");
    }
    catch (Exception ex)
    {
      stdoutLog.message(10, "[Unexpected End of Test]", ex);
      // Any other exception, including a bad argument or config, ends the JVM with status 1.
      System.exit(1);
    }
  }

  // *************************************************************************************************************************************************

  private final HashMap<String, Integer> declareStatisticsMap = new HashMap<>();

  /**
   * Registers this instance as a simulated user during construction, so creating it is enough to
   * have it run.
   */
  public JUnit4MainRunner(int userNumber) throws IOException
  {
    super(userNumber);
    addSimulatedUser(this);
  }

  /**
   * Assigns ids from 0 in config order, one per listed method. For class A with t1 and t2 and
   * class B with t3, the keys A#t1, A#t2 and B#t3 get ids 0, 1 and 2. If a method is listed twice,
   * two statistics are declared but the map keeps the later id.
   */
  public void declareStatistics()
  {
    int statisticIdCounter = 0;
    for (JUnitConfigExecutionClass jUnitConfigExecutionClass : jUnitConfigExecution.getjUnitConfigExecutionClassList())
    {
      Class executionClass = jUnitConfigExecutionClass.getExecutingClass();
      for (String methodName : jUnitConfigExecutionClass.getTestMethodNamesList())
      {
        String statisticIdKey = executionClass.getName() + "#" + methodName;
        String statisticTitle = methodName + "(" + executionClass.getName() + ")";
        String statisticSubtitle = "";
        declareStatistic(statisticIdCounter, "sample-event-time-chart", statisticTitle, statisticSubtitle, "Execution Time", "ms", statisticIdCounter, true, "");
        declareStatisticsMap.put(statisticIdKey, statisticIdCounter);
        statisticIdCounter++;
      }
    }
  }

  /**
   * There is no per-user setup, and the other lifecycle hooks below are empty as well.
   */
  public void executeUserStart(int userNumber) throws Exception
  {
  }

  /**
   * Runs each method on its own through a fresh JUnitCore and Request.method. The session returns
   * 0 when no run reported a failure and 1 otherwise.
   */
  public int executeUserSession(int userNumber, int sessionLoopNumber) throws Exception
  {
    long sumPassedLoopTimeDuration = 0;
    boolean userSessionPassed = true;

    for (JUnitConfigExecutionClass jUnitConfigExecutionClass : jUnitConfigExecution.getjUnitConfigExecutionClassList())
    {
      Class executionClass = jUnitConfigExecutionClass.getExecutingClass();
      for (String methodName : jUnitConfigExecutionClass.getTestMethodNamesList())
      {
        String statisticIdKey = executionClass.getName() + "#" + methodName;
        // Unboxing a missing key throws NullPointerException, which happens when declareStatistics
        // has not run on this instance.
        int statisticId = declareStatisticsMap.get(statisticIdKey);

        JUnitCore junit = new JUnitCore();
        stdoutLog.message(6, "@Test " + methodName + "(" + executionClass.getName() + ") started");
        Request req = Request.method(executionClass, methodName);
        // Marks the sample start just before the run, so the sample brackets JUnit's own setup and
        // teardown for the method.
        registerSampleStart(statisticId);
        Result result = junit.run(req);
        // A result with no run test adds no sample and does not fail the session.
        if (result.getRunCount() >= 1)
        {
          if (result.getFailureCount() == 0)
          {
            // Only passing runs count toward the loop time: passes of 120 ms and 80 ms give 200.
            sumPassedLoopTimeDuration += result.getRunTime();
            addSampleLong(statisticId, result.getRunTime());
            stdoutLog.message(6, "@Test " + methodName + "(" + executionClass.getName() + ") passed in " + result.getRunTime() + " ms");
          }
          else
          {
            // all failures are reported as "error":
            userSessionPassed = false;
            // Only the first failure is recorded and logged, because the loop breaks after it.
            for (Failure failure : result.getFailures())
            {
              String errorSubject = failure.getMessage();
              String errorType = failure.getException().getClass().getCanonicalName();
              // Every failure is reported with the same "error" level, and its type is the
              // exception's canonical class name.
              addSampleError(statisticId, errorSubject, "error", errorType, getTrimmedTraceLines(failure), new ArrayList<>());
              if (isArgDebugExecution())
              {
                ArrayList<String> logErrorMessageList = new ArrayList<>();
                logErrorMessageList.add("@Test " + methodName + "(" + executionClass.getName() + ") failed with " + failure.getException().getClass().getCanonicalName() + " | " + failure.getMessage());
                logErrorMessageList.addAll(getTrimmedTraceLines(failure));
                stdoutLog.message(9, logErrorMessageList);
              }
              else
              {
                stdoutLog.message(9, "@Test " + methodName + "(" + executionClass.getName() + ") failed with " + failure.getException().getClass().getCanonicalName() + " | " + failure.getMessage());
              }
              break; // only use first failure message
            }
          }
        }
      }
    }

    if (userSessionPassed)
    {
      // The summed time is handed over only when every method in the session passed.
      setSpecificPassedLoopTimeDuration(sumPassedLoopTimeDuration);
      return 0;
    }
    else
    {
      return 1;
    }
  }

  public void executeUserSessionEnd(int sessionStatus, int userNumber, int sessionLoopNumber) throws Exception
  {
  }

  public void onUserSuspend(int userNumber) throws Exception
  {
  }

  public void onUserResume(int userNumber) throws Exception
  {
  }

  public void executeUserEnd(int userNumber) throws Exception
  {
  }

  public void onUserTestAbort(int userNumber) throws Exception
  {
  }

  // *************************************************************************************************************************************************

  private static JUnitConfigExecution readJUnitConfigFromFile(String filePath) throws IOException
  {
    // A missing path or a directory is rejected with IOException, which main turns into exit
    // status 1.
    File f = new File(filePath);
    if (!f.exists() || f.isDirectory())
    {
      throw new IOException(JUNIT_CONFIG_FILE_MAIN_ARG + " file not found: " + filePath);
    }

    return new JUnitConfigExecution(f);
  }

  private static List<String> getTrimmedTraceLines(Failure failure)
  {
    // The pattern \R matches any line break, so traces with CRLF or LF line endings split the same
    // way.
    String[] lines = failure.getTrimmedTrace().split("\\R");
    // The list is fixed-size, because Arrays.asList keeps it backed by the array.
    return Arrays.asList(lines);
  }

  private static void processUserInputFields() throws IOException
  {
    File testjobPropertiesFile = new File(".." + File.separator + TESTJOB_PROPERTIES_FILE_NAME);
    if (!testjobPropertiesFile.exists())
    {
      // When the properties file is absent, no user input properties are set and no error is
      // raised.
      return;
    }

    Properties testjobProperties = new Properties();
    try (FileReader fr = new FileReader(testjobPropertiesFile))
    {
      testjobProperties.load(fr);
    }

    // A missing or blank entry gives an empty string after trim, so nothing is loaded.
    String userInputFieldsFileName = testjobProperties.getProperty("userInputFieldsFileName", "").trim();
    if (userInputFieldsFileName.length() == 0)
    {
      return;
    }

    stdoutLog.message(7, "--- vvv --- user input fields --- vvv ---");
    // This file is resolved against the working directory, not the parent directory that holds the
    // properties file.
    UserInputFieldsFile userInputFieldsFile = new UserInputFieldsFile(new File("." + File.separator + userInputFieldsFileName));
    for (UserInputField userInputField : userInputFieldsFile.getUserInputFieldList())
    {
      // A field with variableName host and currentValue x becomes the system property
      // UserInputField_host=x.
      System.setProperty("UserInputField_" + userInputField.getVariableName(), userInputField.getCurrentValue());
      stdoutLog.message(7, "UserInputField_" + userInputField.getVariableName() + "=" + userInputField.getCurrentValue());
    }
    stdoutLog.message(7, "--- ^^^ --- user input fields --- ^^^ ---");
  }
}
