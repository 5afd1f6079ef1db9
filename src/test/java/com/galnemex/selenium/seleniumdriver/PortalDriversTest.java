/*
 * Starts PortalStandIn once for the class, on a free port, then runs browser tests through
 * JUnit4MainRunner in child JVMs. The children reach the portal's host name through the host rule
 * handed to MainRunnerProcess. Each nested check class is run by name from a one-method config,
 * and its test passes when the runner's output reports that method as passed.
 */
package com.galnemex.selenium.seleniumdriver;

import com.galnemex.selenium.mainrunner.JUnit4MainRunner;
import com.galnemex.selenium.mainrunner.MainRunnerProcess;
import com.galnemex.selenium.test.AbstractTestClass;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the driver bases and the sample portal tests through JUnit4MainRunner against the portal
 * stand-in, with the browser driver stand-ins on Debian's Chromium.
 */
public class PortalDriversTest
{
  private static final String PORTAL_URL = "https://portal.testsite.example/";

  /**
   * Shared by all tests: startPortal sets both fields and stopPortal destroys the process.
   */
  private static Process portal;
  private static String hostRules;

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  @BeforeClass
  public static void startPortal() throws Exception
  {
    int port;
    // Binding to port 0 and closing the socket yields a free port, which PortalStandIn then binds.
    try (ServerSocket serverSocket = new ServerSocket(0))
    {
      port = serverSocket.getLocalPort();
    }
    // The java launcher runs the single source file directly, and inheritIO shows the server's
    // output in this test's log.
    portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/portal/PortalStandIn.java", "" + port).inheritIO().start();
    hostRules = "MAP portal.testsite.example 127.0.0.1:" + port;
    // The loop tries up to 300 times, 100 ms apart (about 30 s), and returns on the first
    // successful connection.
    for (int x = 0; x < 300; x++)
    {
      try (Socket socket = new Socket("127.0.0.1", port))
      {
        return;
      }
      catch (IOException ioe)
      {
        Thread.sleep(100);
      }
    }
    Assert.fail("portal stand-in did not start");
  }

  @AfterClass
  public static void stopPortal()
  {
    portal.destroy();
  }

  @Test
  public void samplePortalTestsPass() throws Exception
  {
    // Only the output is checked here, not the exit code.
    MainRunnerProcess run = MainRunnerProcess.run(temporaryFolder.getRoot(), hostRules, "-JUnitConfigFile", new File("config/PortalTests.json").getAbsolutePath());

    Assert.assertTrue(run.output, run.output.contains("@Test realloadWebsiteTest(com.galnemex.selenium.test.TestRealloadPortalWithAbstractDriver) passed"));
    Assert.assertTrue(run.output, run.output.contains("@Test realload(com.galnemex.selenium.test.RealloadTest) passed"));
    // The expected browser log section must come from the first user's thread, whose name
    // StdoutLog prints.
    Assert.assertTrue(run.output, run.output.contains("User-1 | --- vvv --- Web Browser Log"));
  }

  @Test
  public void chromeDriverTakesScreenshot() throws Exception
  {
    File workDir = temporaryFolder.newFolder("work");
    // The working directory is the "work" subfolder, not the temporary root.
    MainRunnerProcess run = runCheck(workDir, ChromeScreenshot.class, "-debugExecution");

    // The screenshot is expected in an "out" folder beside the working directory, that is,
    // directly under the temporary root.
    byte[] png = Files.readAllBytes(new File(temporaryFolder.getRoot(), "out/portal.png").toPath());
    // A PNG file starts with the byte 0x89 followed by ASCII "PNG", so bytes 1 to 3 are compared.
    Assert.assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    // The -debugExecution flag is expected to make the runner print the driver service section.
    Assert.assertTrue(run.output, run.output.contains("User-1 | --- vvv --- Selenium Driver Service --- vvv ---"));
  }

  @Test
  public void edgeDriverOpensPortal() throws Exception
  {
    runCheck(temporaryFolder.getRoot(), EdgePortalPage.class);
  }

  @Test
  public void abstractTestClassOpensPortal() throws Exception
  {
    runCheck(temporaryFolder.getRoot(), AbstractTestClassPortalPage.class);
  }

  /**
   * Runs the method "check" of the given class and asserts that it passed.
   */
  private MainRunnerProcess runCheck(File workDir, Class checkClass, String... extraArgs) throws Exception
  {
    File configFile = MainRunnerProcess.writeConfig(temporaryFolder.getRoot(), checkClass.getName(), "check");
    // The config flag and its path come first, and any extra arguments follow them.
    List<String> args = new ArrayList<>(Arrays.asList(JUnit4MainRunner.JUNIT_CONFIG_FILE_MAIN_ARG, configFile.getPath()));
    args.addAll(Arrays.asList(extraArgs));
    MainRunnerProcess run = MainRunnerProcess.run(workDir, hostRules, args.toArray(new String[0]));
    // getName gives the binary name of the nested class, for example
    // com.galnemex.selenium.seleniumdriver.PortalDriversTest$EdgePortalPage, and the expected line
    // uses it.
    Assert.assertTrue(run.output, run.output.contains("@Test check(" + checkClass.getName() + ") passed"));
    return run;
  }

  /**
   * These classes are public and static so the child JVM can load and construct them by name;
   * JUnit 4 needs a public class with a public no-argument constructor.
   */
  public static class ChromeScreenshot extends AbstractChromeDefaultDriver
  {
    @Test
    public void check() throws IOException
    {
      driver.get(PORTAL_URL);
      Assert.assertEquals("Portal", driver.getTitle());
      takeScreenshotAsTestJobOutFile("portal.png");
    }
  }

  public static class EdgePortalPage extends AbstractEdgeDefaultDriver
  {
    @Test
    public void check()
    {
      driver.get(PORTAL_URL);
      Assert.assertEquals("Portal", driver.getTitle());
    }
  }

  public static class AbstractTestClassPortalPage extends AbstractTestClass
  {
    @Test
    public void check()
    {
      driver.get(PORTAL_URL);
      Assert.assertEquals("Portal", driver.getTitle());
    }
  }
}
