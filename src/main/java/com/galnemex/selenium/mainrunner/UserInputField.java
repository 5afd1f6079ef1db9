/*
 * Holds one user input field read from JSON: a label, a variable name, an input type, a default
 * value and a current value. Only the variable name and current value are turned into system
 * properties by the runner.
 */
package com.galnemex.selenium.mainrunner;

import com.eclipsesource.json.JsonObject;

public class UserInputField
{
  private final String label;
  private final String variableName;
  private final String inputType;
  private final String defaultValue;
  private final String currentValue;

  /**
   * Any missing key becomes an empty string, so no getter ever returns null.
   */
  public UserInputField(JsonObject o)
  {
    this.label = o.getString("label", "");
    this.variableName = o.getString("variableName", "");
    this.inputType = o.getString("inputType", "");
    this.defaultValue = o.getString("defaultValue", "");
    this.currentValue = o.getString("currentValue", "");
  }

  public String getLabel()
  {
    return label;
  }

  public String getVariableName()
  {
    return variableName;
  }

  public String getInputType()
  {
    return inputType;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public String getCurrentValue()
  {
    return currentValue;
  }
}
