// Stands in for the host IDE's API: environment variables of a run and whether the parent's are passed, saved in JDOM.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jdom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EnvironmentVariablesData {
  public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Map.of(), true);

  private final Map<String, String> myEnvs;
  private final boolean myPassParentEnvs;

  private EnvironmentVariablesData(Map<String, String> envs, boolean passParentEnvs) {
    myEnvs = Map.copyOf(envs);
    myPassParentEnvs = passParentEnvs;
  }

  public static EnvironmentVariablesData create(Map<String, String> envs, boolean passParentEnvs) {
    return new EnvironmentVariablesData(envs, passParentEnvs);
  }

  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public EnvironmentVariablesData with(Map<String, String> envs) {
    return new EnvironmentVariablesData(envs, myPassParentEnvs);
  }

  public void configureCommandLine(GeneralCommandLine commandLine, boolean consoleParentEnvs) {
    // consoleParentEnvs is ignored in this stub: passing parent variables always means CONSOLE,
    // while the IntelliJ Platform picks CONSOLE only when consoleParentEnvs is true and SYSTEM
    // otherwise.
    commandLine.setPassParentEnvironment(myPassParentEnvs);
    commandLine.withEnvironment(myEnvs);
  }

  public static EnvironmentVariablesData readExternal(Element element) {
    Map<String, String> envs = new LinkedHashMap<>();
    Element envsElement = element.getChild("envs");
    if (envsElement != null) {
      for (Object child : envsElement.getChildren("env")) {
        Element env = (Element)child;
        envs.put(env.getAttributeValue("name"), env.getAttributeValue("value"));
      }
    }
    String passParent = element.getAttributeValue("pass-parent-envs");
    return create(envs, passParent == null || Boolean.parseBoolean(passParent));
  }

  public void writeExternal(Element parent) {
    Element envsElement = new Element("envs");
    for (Map.Entry<String, String> entry : myEnvs.entrySet()) {
      envsElement.addContent(new Element("env").setAttribute("name", entry.getKey()).setAttribute("value", entry.getValue()));
    }
    if (!myEnvs.isEmpty()) {
      parent.addContent(envsElement);
    }
    if (!myPassParentEnvs) {
      parent.setAttribute("pass-parent-envs", "false");
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EnvironmentVariablesData data && data.myEnvs.equals(myEnvs) && data.myPassParentEnvs == myPassParentEnvs;
  }

  @Override
  public int hashCode() {
    return myEnvs.hashCode() * 31 + (myPassParentEnvs ? 1 : 0);
  }
}
