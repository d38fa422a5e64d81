// Stands in for the host IDE's API: a labeled field holding environment variables.
package com.intellij.execution.configuration;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.Map;

public class EnvironmentVariablesComponent extends JPanel {
  private final JLabel myLabel = new JLabel("Environment variables:");
  private final EnvironmentVariablesTextFieldWithBrowseButton myField = new EnvironmentVariablesTextFieldWithBrowseButton();

  public EnvironmentVariablesComponent() {
    super(new BorderLayout(10, 0));
    myLabel.setLabelFor(myField);
    add(myLabel, BorderLayout.NORTH);
    add(myField, BorderLayout.CENTER);
  }

  public void setLabelLocation(String borderLayoutConstraints) {
    remove(myLabel);
    add(myLabel, borderLayoutConstraints, 0);
  }

  public JLabel getLabel() {
    return myLabel;
  }

  public Map<String, String> getEnvs() {
    return myField.getData().getEnvs();
  }

  public void setEnvs(Map<String, String> envs) {
    myField.setData(EnvironmentVariablesData.create(envs, isPassParentEnvs()));
  }

  public boolean isPassParentEnvs() {
    return myField.getData().isPassParentEnvs();
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myField.setData(EnvironmentVariablesData.create(getEnvs(), passParentEnvs));
  }
}
