package com.galnemex.selenium.mainrunner;

import com.galnemex.selenium.seleniumdriver.AbstractDriver;

import org.junit.Assert;
import org.junit.Test;

/**
 * Run only through JUnit4MainRunner by JUnit4MainRunnerTest: checks that a user input field
 * reaches test code.
 */
public class UserInputFieldCheck
{
  @Test
  public void checkUserInputField()
  {
    // Expects the currentValue of the fields file written by the test, not its defaultValue.
    Assert.assertEquals("https://shop.example/", AbstractDriver.getUserInputField("startUrl", "unset"));
  }
}
