/*
 * Holds the list of test classes and methods to run, built from a JSON object, from a UTF-8 JSON
 * file, or by adding entries one by one. The method toJsonObject writes the same
 * jUnitConfigExecutionClassArray shape that the parser reads, so writeToFile output can be loaded
 * again by the File constructor.
 */
package com.galnemex.selenium.mainrunner;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JUnitConfigExecution
{
  /**
   * Keeps the order of the config, which is also the order in which statistics ids are assigned
   * and tests run.
   */
  private final ArrayList<JUnitConfigExecutionClass> jUnitConfigExecutionClassList = new ArrayList<>();

  public JUnitConfigExecution()
  {
  }

  public JUnitConfigExecution(JsonObject o)
  {
    parseInstanceFromJsonObject(o);
  }

  public JUnitConfigExecution(File f) throws IOException
  {
    String fileContent = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
    // asObject fails unless the top-level JSON value is an object.
    JsonObject o = Json.parse(fileContent).asObject();
    parseInstanceFromJsonObject(o);
  }

  private void parseInstanceFromJsonObject(JsonObject o)
  {
    // The array key is required: when it is absent, get returns null and asArray throws
    // NullPointerException.
    JsonArray jUnitConfigExecutionClassArray = o.get("jUnitConfigExecutionClassArray").asArray();
    for (JsonValue jsonValue : jUnitConfigExecutionClassArray)
    {
      JUnitConfigExecutionClass jUnitConfigExecutionClass = new JUnitConfigExecutionClass(jsonValue.asObject());
      jUnitConfigExecutionClassList.add(jUnitConfigExecutionClass);
    }
  }

  public void addJUnitConfigExecutionClass(JUnitConfigExecutionClass jUnitConfigExecutionClass)
  {
    jUnitConfigExecutionClassList.add(jUnitConfigExecutionClass);
  }

  public List<JUnitConfigExecutionClass> getjUnitConfigExecutionClassList()
  {
    // Returns the internal list itself, so callers see and can change this config's entries.
    return jUnitConfigExecutionClassList;
  }

  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();

    JsonArray jUnitConfigExecutionClassArray = new JsonArray();
    for (JUnitConfigExecutionClass jUnitConfigExecutionClass : jUnitConfigExecutionClassList)
    {
      jUnitConfigExecutionClassArray.add(jUnitConfigExecutionClass.toJsonObject());
    }
    o.add("jUnitConfigExecutionClassArray", jUnitConfigExecutionClassArray);

    return o;
  }

  public void writeToFile(File f) throws IOException
  {
    // Writes compact JSON in UTF-8, matching the charset the File constructor reads with.
    FileUtils.writeStringToFile(f, toJsonObject().toString(), StandardCharsets.UTF_8);
  }
}
