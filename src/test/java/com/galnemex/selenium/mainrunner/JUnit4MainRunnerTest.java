/*
 * Checks JUnit4MainRunner end to end. Each test starts it in a child JVM through MainRunnerProcess
 * inside a temporary folder, then checks the exit code, the printed lines and the statistics.json
 * it wrote. The tests expect a failing test method to be reported and counted while the exit code
 * stays 0, but a setup error to give exit code 1 before the test starts. The last test only
 * round-trips a config through JUnitConfigExecution, without a child process.
 */
package com.galnemex.selenium.mainrunner;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JUnit4MainRunnerTest
{
  private static final String MY_UNIT_TEST = "com.galnemex.selenium.test.MyUnitTest";

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  @Test
  public void shippedConfigRunsAsLoadTest() throws Exception
  {
    File dataOutputDir = new File(temporaryFolder.getRoot(), "data");
    // 2 users × 2 loops = 4 runs of every configured method. The "data" directory does not exist
    // yet and must be created by the run.
    MainRunnerProcess run = MainRunnerProcess.run(temporaryFolder.getRoot(), null, "-JUnitConfigFile", new File("config/MyUnitTest.json").getAbsolutePath(), "-users", "2", "-maxLoops", "2", "-dataOutputDir", dataOutputDir.getPath());

    // The run's output is the assertion message, so a failure shows the child's whole log.
    Assert.assertEquals(run.output, 0, run.exitCode);
    Assert.assertEquals(4, count(run.output, "@Test testPrintMessage2(" + MY_UNIT_TEST + ") passed"));
    Assert.assertEquals(4, count(run.output, "@Test testPrintMessage1(" + MY_UNIT_TEST + ") failed"));
    Assert.assertEquals(4, count(run.output, "@Test testPrintMessage3(" + MY_UNIT_TEST + ") passed"));
    Assert.assertTrue(run.output.contains("[End of Test]"));

    JsonObject statistics = readStatistics(dataOutputDir);
    JsonArray statisticsArray = statistics.get("statisticsArray").asArray();
    // Rows follow statisticsArray, which is sorted by statistic id: the first statistic is
    // expected to fail all 4 runs and the other two to pass all 4.
    int[][] expectedPassedFailed = {{0, 4}, {4, 0}, {4, 0}};
    for (int x = 0; x < 3; x++)
    {
      JsonObject statistic = statisticsArray.get(x).asObject();
      Assert.assertEquals(4, statistic.getInt("startedCount", -1));
      Assert.assertEquals(expectedPassedFailed[x][0], statistic.getInt("passedCount", -1));
      // Each passed sample adds one value to sampleValuesArray, so its length must equal
      // passedCount.
      Assert.assertEquals(expectedPassedFailed[x][0], statistic.get("sampleValuesArray").asArray().size());
      Assert.assertEquals(expectedPassedFailed[x][1], statistic.get("errorsArray").asArray().size());
    }
    JsonObject firstError = statisticsArray.get(0).asObject().get("errorsArray").asArray().get(0).asObject();
    // An error's type is expected to be the class name of the assertion exception.
    Assert.assertEquals("org.junit.ComparisonFailure", firstError.getString("type", ""));
    Assert.assertEquals(0, statistics.get("sessionLoops").asObject().getInt("passedCount", -1));
    // All 4 loops are expected to fail, since one method fails in each loop.
    Assert.assertEquals(4, statistics.get("sessionLoops").asObject().getInt("failedCount", -1));
  }

  @Test
  public void setupErrorsEndWithExitCodeOne() throws Exception
  {
    File unknownClassConfig = MainRunnerProcess.writeConfig(temporaryFolder.getRoot(), "com.galnemex.selenium.test.NoSuchTest", "testPrintMessage2");
    // Four setup errors: no arguments, a config file that does not exist, a config naming an
    // unknown class, and a non-numeric -users value that parseNumberArg rejects.
    String[][] argsList = {
      {},
      {"-JUnitConfigFile", "no-such-config.json"},
      {"-JUnitConfigFile", unknownClassConfig.getPath()},
      {"-users", "two", "-JUnitConfigFile", new File("config/MyUnitTest.json").getAbsolutePath()}};
    for (String[] args : argsList)
    {
      MainRunnerProcess run = MainRunnerProcess.run(temporaryFolder.getRoot(), null, args);
      Assert.assertEquals(run.output, 1, run.exitCode);
      Assert.assertTrue(run.output, run.output.contains("[Unexpected End of Test]"));
      // The absence of "[Start of Test]" shows that the run stopped before any user began.
      Assert.assertFalse(run.output, run.output.contains("[Start of Test]"));
    }
  }

  @Test
  public void misspelledMethodIsReportedAsFailed() throws Exception
  {
    // Without -dataOutputDir the child writes statistics.json to its working directory, which is
    // why readStatistics reads the temporary root here.
    MainRunnerProcess run = MainRunnerProcess.run(temporaryFolder.getRoot(), null, "-JUnitConfigFile", MainRunnerProcess.writeConfig(temporaryFolder.getRoot(), MY_UNIT_TEST, "testPrintMesage2").getPath());

    Assert.assertEquals(run.output, 0, run.exitCode);
    Assert.assertTrue(run.output, run.output.contains("@Test testPrintMesage2(" + MY_UNIT_TEST + ") failed"));
    // No method in this run may be reported as passed.
    Assert.assertFalse(run.output, run.output.contains(") passed"));
    JsonObject statistics = readStatistics(temporaryFolder.getRoot());
    Assert.assertEquals(1, statistics.get("sessionLoops").asObject().getInt("failedCount", -1));
  }

  @Test
  public void userInputFieldsReachTestMethod() throws Exception
  {
    File jobDir = temporaryFolder.getRoot();
    File workDir = new File(jobDir, "work");
    // The properties file goes one level above the child's working directory, and the fields file
    // it names goes inside that directory.
    FileUtils.writeStringToFile(new File(jobDir, ".testjob.properties"), "userInputFieldsFileName = fields.json\n", StandardCharsets.UTF_8);
    // currentValue differs from defaultValue, so UserInputFieldCheck can tell which of the two
    // reached the test code.
    FileUtils.writeStringToFile(new File(workDir, "fields.json"), "{\"userInputFieldsArray\":[{\"label\":\"Start URL\",\"variableName\":\"startUrl\",\"inputType\":\"url\",\"defaultValue\":\"https://default.example/\",\"currentValue\":\"https://shop.example/\"}]}", StandardCharsets.UTF_8);

    MainRunnerProcess run = MainRunnerProcess.run(workDir, null, "-JUnitConfigFile", MainRunnerProcess.writeConfig(temporaryFolder.getRoot(), UserInputFieldCheck.class.getName(), "checkUserInputField").getPath());

    Assert.assertEquals(run.output, 0, run.exitCode);
    Assert.assertTrue(run.output, run.output.contains("@Test checkUserInputField(" + UserInputFieldCheck.class.getName() + ") passed"));
    Assert.assertEquals(1, readStatistics(workDir).get("sessionLoops").asObject().getInt("passedCount", -1));
  }

  @Test
  public void configWrittenToFileIsReadBack() throws Exception
  {
    JUnitConfigExecution jUnitConfigExecution = new JUnitConfigExecution();
    // Two classes, the first with two methods, so the check covers both class order and method
    // lists.
    jUnitConfigExecution.addJUnitConfigExecutionClass(new JUnitConfigExecutionClass(MY_UNIT_TEST, new ArrayList<>(Arrays.asList("testPrintMessage1", "testPrintMessage2"))));
    jUnitConfigExecution.addJUnitConfigExecutionClass(new JUnitConfigExecutionClass(UserInputFieldCheck.class.getName(), new ArrayList<>(Arrays.asList("checkUserInputField"))));
    File configFile = temporaryFolder.newFile("config.json");
    jUnitConfigExecution.writeToFile(configFile);

    JUnitConfigExecution readBack = new JUnitConfigExecution(configFile);
    Assert.assertEquals(2, readBack.getjUnitConfigExecutionClassList().size());
    for (int x = 0; x < 2; x++)
    {
      JUnitConfigExecutionClass expected = jUnitConfigExecution.getjUnitConfigExecutionClassList().get(x);
      JUnitConfigExecutionClass actual = readBack.getjUnitConfigExecutionClassList().get(x);
      Assert.assertEquals(expected.getExecutingClassName(), actual.getExecutingClassName());
      Assert.assertEquals(expected.getTestMethodNamesList(), actual.getTestMethodNamesList());
    }
  }

  private static JsonObject readStatistics(File dataOutputDir) throws Exception
  {
    return Json.parse(FileUtils.readFileToString(new File(dataOutputDir, "statistics.json"), StandardCharsets.UTF_8)).asObject();
  }

  private static int count(String text, String part)
  {
    // The limit -1 keeps trailing empty parts, so a match at the very end still counts; for
    // example, "a(b)xa(b)" split on "a(b)" gives ["", "x", ""], which is 3 parts and so 2 matches.
    // Pattern.quote makes the parentheses and dots literal.
    return text.split(Pattern.quote(part), -1).length - 1;
  }
}
