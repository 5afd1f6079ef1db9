/*
 * Self-contained JUnit 4 browser test that repeats the setup and teardown of AbstractTestClass
 * with its own copy of LogFilter. setUp routes root logging through the printing filter and starts
 * Firefox with geckodriver logging to a file. realload opens the portal, clicks two elements and
 * pauses, and then tearDown quits the browser.
 */
package com.galnemex.selenium.test;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxDriverService;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;

public class RealloadTest {

    private final File logLocation = new File("C:\\Users\\tester\\IdeaProjects\\SeleniumJava\\out\\x.log");

    private WebDriver driver;
    private Map<String, Object> vars;
    JavascriptExecutor js;

    @Before
    public void setUp() {
        // filter that prints every log record to stdout
        LogFilter logFilter = new LogFilter();

        Logger logger = Logger.getLogger(""); // main logger
        logger.setLevel(Level.FINE);
        logger.setFilter(logFilter); // set also the filter for this level
        // The handlers are filtered as well, because records from child loggers reach them without
        // the root logger's filter.
        Arrays.stream(logger.getHandlers()).forEach(h -> {
            h.setLevel(Level.FINE);
            h.setFilter(logFilter);
        });

        // initialize the driver service with a log file
        FirefoxDriverService geckoServ =
                new GeckoDriverService.Builder()
                        .withLogFile(logLocation)
                        .build();

        FirefoxOptions ffOpt = new FirefoxOptions();
        // This launches geckodriver and a Firefox window; if it throws, driver stays null for
        // tearDown.
        driver = new FirefoxDriver(geckoServ, ffOpt);
        js = (JavascriptExecutor) driver;
        vars = new HashMap<String, Object>();
    }

    @After
    public void tearDown() {
        driver.quit();
    }

    @Test
    public void realload() {

        driver.get("https://portal.testsite.example/");
        driver.manage().window().setSize(new Dimension(1189, 844));
        // This lookup runs before the implicit wait is set, so it uses the driver's default wait.
        driver.findElement(By.linkText("Technical Experts")).click();

        // From here on, each findElement retries for up to 10 seconds before throwing
        // NoSuchElementException.
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(10));
        // If several elements match the selector, findElement clicks the first one in document
        // order.
        driver.findElement(By.cssSelector(".d-flex:nth-child(1) .btn")).click();
        try {
            // sleep is static, so this pauses the test thread for 10000 ms and keeps the browser
            // open before tearDown quits it.
            Thread.currentThread().sleep(10000);
        }
        catch(Exception ex) {
            // An interruption is printed and swallowed, so the test still passes.
            ex.printStackTrace();
        }
    }


    static class LogFilter implements Filter {

        @Override
        public boolean isLoggable(LogRecord logRecord) {

            System.out.println("level = " + logRecord.getLevel()
                    + ", sourceClassName = " + logRecord.getSourceClassName()
                    + ", message = " + logRecord.getMessage());

            if (logRecord.getThrown() != null) {
                System.out.print("*** stack trace");
                logRecord.getThrown().printStackTrace();
            }

            // the record is printed above, so the handlers don't publish it again
            return false;
        }
    }
}
