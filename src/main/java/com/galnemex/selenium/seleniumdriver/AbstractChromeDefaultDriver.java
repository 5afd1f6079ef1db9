/*
 * JUnit base for Chrome tests: before each test it runs the shared logging setup, then starts a
 * ChromeDriver with normal page loading and fixed timeouts, and after each test delegates to
 * abstractTearDown, which quits the browser and prints the captured logs.
 */
package com.galnemex.selenium.seleniumdriver;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

@AbstractDriver.WebBrowserType(type = AbstractDriver.WEB_BROWSER_TYPE_CHROME)
public class AbstractChromeDefaultDriver extends AbstractDriver {

  private ChromeDriverService service;
  
  @Before
  public void setUp() throws IOException {
    // Start ChromeDriver-Service
    abstractSetUp();
    // The service picks a free local port and writes its log into driverServiceOutputStream, which
    // abstractTearDown prints only when ArgDebugExecution is true.
    ChromeDriverService service = new ChromeDriverService.Builder().usingAnyFreePort().withLogOutput(this.driverServiceOutputStream).build();
    ChromeOptions chromeOptions = new ChromeOptions();
    chromeOptions.setPageLoadStrategy(PageLoadStrategy.NORMAL);  // wait for the entire load event

    driver = new ChromeDriver(service, chromeOptions);
    js = (JavascriptExecutor) driver;
    vars = new HashMap<String, Object>();
    driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(30 ));
    driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(10));
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(15));
  }

  @After
  public void tearDown() {
    // Stop WebDriver-Service
    abstractTearDown();
  }
}
