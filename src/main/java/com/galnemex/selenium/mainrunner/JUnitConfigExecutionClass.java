/*
 * Pairs one test class name with the names of its test methods to run. The Class object is filled
 * in later through setExecutingClass, and the JSON form stores only the name and the method list.
 */
package com.galnemex.selenium.mainrunner;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class JUnitConfigExecutionClass
{
  private final String executingClassName;
  private final ArrayList<String> testMethodNamesList;

  /**
   * Stays null until the class has been resolved from executingClassName; statistics and session
   * code call getClass-dependent methods on it.
   */
  private Class executingClass = null;

  public JUnitConfigExecutionClass(String executingClassName, ArrayList<String> testMethodNamesList)
  {
    this.executingClassName = executingClassName;
    // Stores the caller's list without copying it, so later changes to that list show here.
    this.testMethodNamesList = testMethodNamesList;
  }

  public JUnitConfigExecutionClass(JsonObject o)
  {
    // A missing name becomes an empty string, which Class.forName cannot resolve.
    this.executingClassName = o.getString("executingClassName", "");
    this.testMethodNamesList = new ArrayList<>();
    // The method array is required, and each element must be a JSON string or asString throws.
    JsonArray testMethodNamesArray = o.get("testMethodNamesArray").asArray();
    for (JsonValue jsonValue : testMethodNamesArray)
    {
      testMethodNamesList.add(jsonValue.asString());
    }
  }

  public void setExecutingClass(Class executingClass)
  {
    this.executingClass = executingClass;
  }

  public Class getExecutingClass()
  {
    return executingClass;
  }

  public String getExecutingClassName()
  {
    return executingClassName;
  }

  public List<String> getTestMethodNamesList()
  {
    return testMethodNamesList;
  }

  /**
   * Produces the same keys the JsonObject constructor reads, so a value survives a round trip.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();

    o.add("executingClassName", executingClassName);

    JsonArray testMethodNamesArray = new JsonArray();
    for (String testMethodName : testMethodNamesList)
    {
      testMethodNamesArray.add(testMethodName);
    }
    o.add("testMethodNamesArray", testMethodNamesArray);

    return o;
  }
}
