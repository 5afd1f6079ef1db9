/*
 * Abstract JUnit base for Firefox tests: before each test it configures logging, then starts a
 * FirefoxDriver through a geckodriver service whose log goes to driverServiceOutputStream; after
 * each test abstractTearDown quits the browser and prints the logs.
 */
package com.galnemex.selenium.seleniumdriver;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxDriverService;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;

@AbstractDriver.WebBrowserType(type = AbstractDriver.WEB_BROWSER_TYPE_FIREFOX)
public abstract class AbstractFirefoxDefaultDriver extends AbstractDriver {

  @Before
  public void setUp() {
    // Runs before the driver starts, so records logged during startup already pass through the
    // stdout filter and the user log handler.
    abstractSetUp();
    FirefoxDriverService service = new GeckoDriverService.Builder().withLogOutput(this.driverServiceOutputStream).build();
    FirefoxOptions options = new FirefoxOptions();
    options.setPageLoadStrategy(PageLoadStrategy.NORMAL);  // wait for the entire load event
    driver = new FirefoxDriver(service, options); 
    js = (JavascriptExecutor) driver;
    vars = new HashMap<String, Object>();
    driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(30));
    driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(10));
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(15));
  }

  @After
  public void tearDown() {
    abstractTearDown();
  }
}
