/*
 * Base class for JUnit 4 browser tests. Before each test, setUp routes root java.util.logging
 * output through a filter that prints each record to stdout. It then starts Firefox through a
 * geckodriver service that writes its log to a fixed file, and fills the public driver, js and
 * vars fields that subclasses use. After each test, tearDown quits the browser.
 */
package com.galnemex.selenium.test;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxDriverService;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;

abstract public class AbstractTestClass {
    /**
     * Every run writes the geckodriver log to this same Windows path.
     */
    private final File logLocation = new File("C:\\Users\\tester\\IdeaProjects\\SeleniumJava\\out\\x.log");

    public WebDriver driver;
    public Map<String, Object> vars;
    public JavascriptExecutor js;

    @Before
    public void setUp() {
        // filter that prints every log record to stdout
        LogFilter logFilter = new LogFilter();

        Logger logger = Logger.getLogger(""); // main logger
        logger.setLevel(Level.FINE);
        logger.setFilter(logFilter); // set also the filter for this level
        // The handlers get the filter too, because records from child loggers reach the root's
        // handlers without passing the root logger's own filter; such a record is printed once per
        // handler.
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
        driver = new FirefoxDriver(geckoServ, ffOpt);
        // The cast works because FirefoxDriver implements JavascriptExecutor, so js and driver are
        // the same object.
        js = (JavascriptExecutor) driver;
        // vars starts empty for every test, since JUnit runs setUp before each one.
        vars = new HashMap<String, Object>();
    }

    @After
    public void tearDown() {
        // Ends the browser session; if the FirefoxDriver constructor threw in setUp, driver is
        // still null here.
        driver.quit();
    }

    static class LogFilter implements Filter {

        @Override
        public boolean isLoggable(LogRecord logRecord) {

            System.out.println("level = " + logRecord.getLevel()
                    + ", sourceClassName = " + logRecord.getSourceClassName()
                    + ", message = " + logRecord.getMessage());

            // The marker goes to stdout with no newline, while printStackTrace writes the trace to
            // stderr.
            if (logRecord.getThrown() != null) {
                System.out.print("*** stack trace");
                logRecord.getThrown().printStackTrace();
            }

            // the record is printed above, so the handlers don't publish it again
            return false;
        }
    }
}
