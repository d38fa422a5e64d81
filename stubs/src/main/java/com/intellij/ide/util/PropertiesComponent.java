// Stands in for the host IDE's API: application-level (and project-level) settings kept as name/value pairs in memory.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
  private static final PropertiesComponent APPLICATION_SETTINGS = new PropertiesComponent();
  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return APPLICATION_SETTINGS;
  }

  /** The project's settings: one set a project, kept in memory. */
  public static PropertiesComponent getInstance(com.intellij.openapi.project.Project project) {
    return project.getService(PropertiesComponent.class);
  }

  public String getValue(String name) {
    return myValues.get(name);
  }

  public void setValue(String name, String value) {
    if (value == null) {
      unsetValue(name);
    }
    else {
      myValues.put(name, value);
    }
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = myValues.get(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void unsetValue(String name) {
    myValues.remove(name);
  }

  public void setValue(String name, boolean value) {
    setValue(name, String.valueOf(value));
  }
}
