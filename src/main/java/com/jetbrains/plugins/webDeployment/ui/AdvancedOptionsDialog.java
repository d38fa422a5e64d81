/*
 * Edits two advanced options of a server in place: passive mode and accurate timestamps. The
 * constructor copies the current values into check boxes and shows the passive-mode box only for
 * FTP and FTPS. Only doOKAction writes back, so Cancel leaves the given options object as it was.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.AdvancedOptionsConfig;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Component;

/** Edits the advanced connection options of a server; OK writes them into the options given. */
public class AdvancedOptionsDialog extends DialogWrapper {
  /**
   * Written directly on OK; the caller sees the change through its own reference to the same
   * object.
   */
  private final AdvancedOptionsConfig myOptions;
  private final JCheckBox myPassiveMode = new JCheckBox(WDBundle.message("advanced.options.passive.mode"));
  private final JCheckBox myAccurateTimestamps = new JCheckBox(WDBundle.message("advanced.options.accurate.timestamps"));

  public AdvancedOptionsDialog(Component parent, AdvancedOptionsConfig options, AccessType accessType) {
    super((com.intellij.openapi.project.Project)null);
    myOptions = options;
    setTitle(WDBundle.message("advanced.options.title"));
    myPassiveMode.setSelected(options.passiveMode);
    // The box is hidden rather than removed, so its value is still written back on OK for other
    // access types.
    myPassiveMode.setVisible(accessType == AccessType.FTP || accessType == AccessType.FTPS);
    // Every value other than NEVER shows as checked.
    myAccurateTimestamps.setSelected(options.accurateTimestamps != AdvancedOptionsConfig.AccurateTimestamps.NEVER);
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(myPassiveMode);
    panel.add(myAccurateTimestamps);
    return panel;
  }

  @Override
  protected void doOKAction() {
    myOptions.passiveMode = myPassiveMode.isSelected();
    // The box maps only to ALWAYS or NEVER, so a stored value that was neither becomes ALWAYS on
    // OK even if the box was never touched.
    myOptions.accurateTimestamps = myAccurateTimestamps.isSelected() ? AdvancedOptionsConfig.AccurateTimestamps.ALWAYS
                                                                     : AdvancedOptionsConfig.AccurateTimestamps.NEVER;
    // The fields are written before super closes the dialog with the OK exit code.
    super.doOKAction();
  }
}
