/*
 * Edits the host and port of a NodeJSRemoteDebugConfiguration. resetEditorFrom copies the
 * configuration into the two fields, applyEditorTo writes the field values back, and createEditor
 * lays the fields out as a labeled form.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.PortField;
import com.intellij.util.ui.FormBuilder;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class NodeJSRemoteDebugSettingsEditor extends SettingsEditor<NodeJSRemoteDebugConfiguration> {

  private final JTextField hostField        = GuiUtils.createUndoableTextField();
  /**
   * 5858 is only the field's starting number, and resetEditorFrom overwrites it with the
   * configuration's port.
   */
  private final PortField  portField        = new PortField(5858);

  @Override
  protected void resetEditorFrom(final NodeJSRemoteDebugConfiguration configuration) {
    hostField.setText(configuration.getHost());
    portField.setNumber(configuration.getPort());
  }

  @Override
  protected void applyEditorTo(final NodeJSRemoteDebugConfiguration configuration) throws ConfigurationException {
    configuration.setHost(hostField.getText());
    configuration.setPort(portField.getNumber());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    // In each label, the character after & is the mnemonic key.
    JPanel panel = FormBuilder.createFormBuilder()
      .addLabeledComponent("&Host:", hostField)
      .addLabeledComponent("&Port:", portField)
      .getPanel();
    return panel;
  }
}
