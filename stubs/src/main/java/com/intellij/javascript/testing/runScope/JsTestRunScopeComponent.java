// Stands in for the host IDE's API: the form part choosing a test run's scope: its kind, test directory, test file and test names (separated by ';').
package com.intellij.javascript.testing.runScope;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.ui.FormBuilder;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class JsTestRunScopeComponent {
  private final ComboBox<JsTestRunScopeKind> myKind = new ComboBox<>(JsTestRunScopeKind.values());
  private final JTextField myTestDirectory = new JTextField();
  private final JTextField myTestFile = new JTextField();
  private final JTextField myTestNames = new JTextField();
  private final JComponent myComponent;

  public JsTestRunScopeComponent(Project project, int labelWidth, boolean showAllTestsKind) {
    myComponent = FormBuilder.createFormBuilder()
      .addLabeledComponent("Tests:", myKind)
      .addLabeledComponent("Test directory:", myTestDirectory)
      .addLabeledComponent("Test file:", myTestFile)
      .addLabeledComponent("Test names:", myTestNames)
      .getPanel();
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public void resetEditorFrom(JsTestRunScope scope) {
    myKind.setSelectedItem(scope.getKind());
    myTestDirectory.setText(scope.getTestDirectoryPath());
    myTestFile.setText(scope.getTestFilePath());
    myTestNames.setText(JsTestRunScope.joinTestNames(scope.getTestNames()));
  }

  public JsTestRunScope getScope() {
    return new JsTestRunScope.Builder()
      .kind((JsTestRunScopeKind)myKind.getSelectedItem())
      .testDirectoryPath(myTestDirectory.getText().trim())
      .testFilePath(myTestFile.getText().trim())
      .testNames(JsTestRunScope.parseTestNames(myTestNames.getText().trim()))
      .build();
  }
}
