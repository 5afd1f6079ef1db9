/*
 * JUnit base for Edge tests that follows the Chrome setup: logging is configured first, an
 * EdgeDriver is started with its service log captured in driverServiceOutputStream, and
 * abstractTearDown quits it after each test.
 */
package com.galnemex.selenium.seleniumdriver;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.edge.EdgeOptions;

public class AbstractEdgeDefaultDriver extends AbstractDriver {

  @Before
  public void setUp() {
    abstractSetUp();
    EdgeDriverService service = new EdgeDriverService.Builder().withLogOutput(this.driverServiceOutputStream).build();
    EdgeOptions options = new EdgeOptions();
    options.setPageLoadStrategy(PageLoadStrategy.NORMAL);  // wait for the entire load event
    driver = new EdgeDriver(service, options);
    js = (JavascriptExecutor) driver;
    vars = new HashMap<String, Object>();
    driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(30));
    driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(10));
    // The implicit wait makes each element lookup poll for up to 15 seconds before failing, so
    // every missing element costs that long.
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(15));
  }

  @After
  public void tearDown() {
    abstractTearDown();
  }
}
