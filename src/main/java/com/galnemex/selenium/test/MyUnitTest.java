/*
 * JUnit 4 tests that compare the message field with what MessageUtil returns; the third test
 * passes only when its assertion fails.
 */
package com.galnemex.selenium.test;

import org.junit.Assert;
import org.junit.Test;

public class MyUnitTest {

    String message = "Hello World";
    /**
     * MessageUtil keeps the "Hello World" it is built with, and reassigning message later does not
     * change that copy; JUnit builds a fresh instance for each test.
     */
    MessageUtil messageUtil = new MessageUtil(message);

    @Test
    public void testPrintMessage1() {
        message = "New Word";
        Assert.assertEquals(message, messageUtil.printMessage());
    }

    @Test
    public void testPrintMessage2() {
        message = "Hello World";
        Assert.assertEquals(message, messageUtil.printMessage());
    }

    // the test passes only if it throws an AssertionError
    @Test(expected = AssertionError.class)
    public void testPrintMessage3() {
        // "Hello Word" differs from "Hello World", so assertEquals throws the AssertionError this
        // test expects.
        message = "Hello Word";
        Assert.assertEquals(message, messageUtil.printMessage());
    }

    class MessageUtil {

        private String message;

        //Constructor
        //@param message to be printed
        public MessageUtil(String message) {
            this.message = message;
        }

        // returns the message
        public String printMessage() {
            return message;
        }
    }
}
