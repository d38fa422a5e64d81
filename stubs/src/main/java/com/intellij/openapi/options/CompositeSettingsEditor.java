// Stands in for the host IDE's API: one editor made of several, shown one under another; each is reset and applied in turn.
package com.intellij.openapi.options;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.List;

public class CompositeSettingsEditor<Settings> extends SettingsEditor<Settings> {
  private final List<SettingsEditor<Settings>> myEditors;

  public CompositeSettingsEditor(List<SettingsEditor<Settings>> editors) {
    myEditors = editors;
  }

  @Override
  protected void resetEditorFrom(Settings settings) {
    for (SettingsEditor<Settings> editor : myEditors) {
      editor.resetFrom(settings);
    }
  }

  @Override
  protected void applyEditorTo(Settings settings) throws ConfigurationException {
    for (SettingsEditor<Settings> editor : myEditors) {
      editor.applyTo(settings);
    }
  }

  @Override
  protected JComponent createEditor() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (SettingsEditor<Settings> editor : myEditors) {
      panel.add(editor.getComponent());
    }
    return panel;
  }
}
