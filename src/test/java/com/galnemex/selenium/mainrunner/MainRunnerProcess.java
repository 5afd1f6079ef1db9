package com.galnemex.selenium.mainrunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs JUnit4MainRunner in a child JVM in the given working directory, with the driver stand-ins
 * of stubs/webdriver, and keeps its exit code and output; writes the small configs that tests run.
 */
public class MainRunnerProcess
{
  public final int exitCode;
  public final String output;

  private MainRunnerProcess(int exitCode, String output)
  {
    this.exitCode = exitCode;
    this.output = output;
  }

  public static MainRunnerProcess run(File workDir, String hostRules, String... args) throws Exception
  {
    // Relative to the test JVM's working directory; the properties make Selenium start the
    // launchers there in place of real browser drivers.
    String stubs = new File("stubs/webdriver").getAbsolutePath() + File.separator;
    // Same JVM and classpath as the running tests.
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "-Dwebdriver.chrome.driver=" + stubs + "chromedriver", "-Dwebdriver.gecko.driver=" + stubs + "geckodriver", "-Dwebdriver.edge.driver=" + stubs + "msedgedriver",
      JUnit4MainRunner.class.getName()));
    command.addAll(Arrays.asList(args));
    File outputFile = File.createTempFile("mainrunner", ".log");
    workDir.mkdirs();
    // stderr is merged and all output goes to a file, so the child never blocks on a full pipe.
    ProcessBuilder processBuilder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).redirectOutput(outputFile);
    if (hostRules != null)
    {
      // With null the child inherits the variable as the test JVM has it.
      processBuilder.environment().put("WEBDRIVER_STANDIN_HOST_RULES", hostRules);
    }
    Process process = processBuilder.start();
    // A hung child is killed after 3 minutes; the exit code is then that of the forced end, so the
    // exit code assertions fail instead of waiting forever.
    if (!process.waitFor(3, TimeUnit.MINUTES))
    {
      process.destroyForcibly().waitFor();
    }
    return new MainRunnerProcess(process.exitValue(), new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8));
  }

  /**
   * Writes a config of one class and method to a new file in the given directory.
   */
  public static File writeConfig(File dir, String className, String methodName) throws Exception
  {
    JUnitConfigExecution jUnitConfigExecution = new JUnitConfigExecution();
    jUnitConfigExecution.addJUnitConfigExecutionClass(new JUnitConfigExecutionClass(className, new ArrayList<>(Arrays.asList(methodName))));
    // A unique temp name lets several configs share one folder.
    File configFile = File.createTempFile("config", ".json", dir);
    jUnitConfigExecution.writeToFile(configFile);
    return configFile;
  }
}
