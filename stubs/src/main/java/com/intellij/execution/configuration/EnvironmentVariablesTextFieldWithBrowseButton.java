// Stands in for the host IDE's API: a field holding environment variables as NAME=VALUE entries separated by ';'.
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private boolean myPassParentEnvs = true;

  public EnvironmentVariablesData getData() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String entry : getText().split(";")) {
      int eq = entry.indexOf('=');
      if (eq > 0) {
        envs.put(entry.substring(0, eq).trim(), entry.substring(eq + 1));
      }
    }
    return EnvironmentVariablesData.create(envs, myPassParentEnvs);
  }

  public void setData(EnvironmentVariablesData data) {
    myPassParentEnvs = data.isPassParentEnvs();
    setText(data.getEnvs().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";")));
  }
}
