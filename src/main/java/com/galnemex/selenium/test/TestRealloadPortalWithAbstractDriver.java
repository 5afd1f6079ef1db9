/*
 * Runs the same portal walk-through as RealloadTest, but takes driver from
 * AbstractFirefoxDefaultDriver and pauses for 5 seconds at the end.
 */
package com.galnemex.selenium.test;

import com.galnemex.selenium.seleniumdriver.AbstractFirefoxDefaultDriver;

import java.time.Duration;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;

public class TestRealloadPortalWithAbstractDriver extends AbstractFirefoxDefaultDriver
{
    @Test
    public void realloadWebsiteTest() {

        driver.get("https://portal.testsite.example/");
        driver.manage().window().setSize(new Dimension(1189, 844));
        driver.findElement(By.linkText("Technical Experts")).click();

        // Only lookups after this line wait up to 10 seconds for their element.
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(10));
        driver.findElement(By.cssSelector(".d-flex:nth-child(1) .btn")).click();
        try {
            // Pauses 5000 ms; an interruption is printed and the test continues.
            Thread.currentThread().sleep(5000);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
