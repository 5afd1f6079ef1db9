/*
 * Reads a JSON file whose userInputFieldsArray lists input fields and turns each entry into a
 * UserInputField, keeping the file's order.
 */
package com.galnemex.selenium.mainrunner;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserInputFieldsFile
{
  private final ArrayList<UserInputField> userInputFieldList = new ArrayList<>();

  public UserInputFieldsFile(File f) throws IOException
  {
    // FileReader decodes with the platform default charset, unlike the UTF-8 read used for the
    // JUnit config, and try-with-resources closes it even when parsing fails.
    try (FileReader fr = new FileReader(f))
    {
      JsonObject mainObject = Json.parse(fr).asObject();
      // The array key is required: when it is absent, the get call yields null and asArray throws.
      JsonArray userInputFieldsArray = mainObject.get("userInputFieldsArray").asArray();
      for (JsonValue jsonValue : userInputFieldsArray)
      {
        JsonObject o = jsonValue.asObject();
        UserInputField userInputField = new UserInputField(o);
        userInputFieldList.add(userInputField);
      }
    }
  }

  public List<UserInputField> getUserInputFieldList()
  {
    // Returns the internal list itself rather than a copy.
    return userInputFieldList;
  }
}
