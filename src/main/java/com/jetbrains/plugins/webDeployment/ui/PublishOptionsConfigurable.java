/*
 * Settings page for a project's upload options: the auto-upload mode, uploading external changes,
 * the prompt before overwriting remote files, and notification of remote changes. createComponent
 * builds the controls. reset loads them from the project's PublishConfig, isModified compares each
 * control with the stored value, and apply writes them back and then publishes optionsChanged on
 * the project's message bus. The control fields stay null until createComponent runs, so the other
 * methods depend on it having been called first.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;

/** The project's deployment options: automatic upload to the default server and the notifier of changes on it. */
public class PublishOptionsConfigurable implements Configurable {
  private final Project myProject;
  /**
   * Control fields are created in createComponent, not in the constructor.
   */
  private JComboBox<PublishConfig.AutoUploadState> myAutoUpload;
  private JCheckBox myUploadExternalChanges;
  private JComboBox<PublishConfig.PromptOnRemoteOverwrite> myPromptOnRemoteOverwrite;
  private JCheckBox myNotifyRemoteChanges;

  public PublishOptionsConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return WDBundle.message("options.name");
  }

  @Override
  public JComponent createComponent() {
    myAutoUpload = new JComboBox<>(PublishConfig.AutoUploadState.values());
    // Each value is labelled by a message key made of the prefix plus the value's string form.
    myAutoUpload.setRenderer(renderer("options.auto.upload."));
    myUploadExternalChanges = new JCheckBox(WDBundle.message("options.upload.external.changes"));
    myPromptOnRemoteOverwrite = new JComboBox<>(PublishConfig.PromptOnRemoteOverwrite.values());
    myPromptOnRemoteOverwrite.setRenderer(renderer("options.prompt."));
    myNotifyRemoteChanges = new JCheckBox(WDBundle.message("options.notify.remote.changes"));
    // the notifier compares with what was uploaded, so it needs a way to compare
    myPromptOnRemoteOverwrite.addActionListener(e -> {
      // Only the NONE choice disables the box and clears it; every other choice enables it again
      // without checking it.
      boolean canCompare = myPromptOnRemoteOverwrite.getSelectedItem() != PublishConfig.PromptOnRemoteOverwrite.NONE;
      myNotifyRemoteChanges.setEnabled(canCompare);
      if (!canCompare) {
        myNotifyRemoteChanges.setSelected(false);
      }
    });
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(label("options.auto.upload", myAutoUpload));
    panel.add(myAutoUpload);
    panel.add(myUploadExternalChanges);
    panel.add(label("options.prompt", myPromptOnRemoteOverwrite));
    panel.add(myPromptOnRemoteOverwrite);
    panel.add(myNotifyRemoteChanges);
    // Every child gets left alignment and a maximum size equal to its preferred size, so BoxLayout
    // does not stretch the combos across the width.
    for (Component component : panel.getComponents()) {
      ((JComponent)component).setAlignmentX(Component.LEFT_ALIGNMENT);
      component.setMaximumSize(component.getPreferredSize());
    }
    // Placing the column in NORTH keeps it at its preferred height at the top instead of filling
    // the page.
    JPanel result = new JPanel(new BorderLayout());
    result.add(panel, BorderLayout.NORTH);
    return result;
  }

  private static JLabel label(String key, JComponent component) {
    JLabel label = new JLabel(WDBundle.message(key));
    label.setLabelFor(component);
    return label;
  }

  private static DefaultListCellRenderer renderer(String keyPrefix) {
    return new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
        // The value passed to super is swapped for its message text, so the list shows the
        // translated label instead of the constant.
        return super.getListCellRendererComponent(list, WDBundle.message(keyPrefix + value), index, selected, focus);
      }
    };
  }

  @Override
  public boolean isModified() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    // The enums are compared by reference, and a difference in any one of the four values marks
    // the page modified.
    return config.getAutoUploadState() != myAutoUpload.getSelectedItem() ||
           config.isAutoUploadExternalChanges() != myUploadExternalChanges.isSelected() ||
           config.getPromptOnRemoteOverwrite() != myPromptOnRemoteOverwrite.getSelectedItem() ||
           config.isNotifyRemoteChanges() != myNotifyRemoteChanges.isSelected();
  }

  @Override
  public void apply() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    config.setAutoUploadState((PublishConfig.AutoUploadState)myAutoUpload.getSelectedItem());
    config.setAutoUploadExternalChanges(myUploadExternalChanges.isSelected());
    config.setPromptOnRemoteOverwrite((PublishConfig.PromptOnRemoteOverwrite)myPromptOnRemoteOverwrite.getSelectedItem());
    config.setNotifyRemoteChanges(myNotifyRemoteChanges.isSelected());
    // Listeners are told only after all four values are stored, so they read the new state.
    myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).optionsChanged();
  }

  @Override
  public void reset() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    // The prompt combo is set before the notify box so the box ends with the stored value, not the
    // one the combo listener left.
    myAutoUpload.setSelectedItem(config.getAutoUploadState());
    myUploadExternalChanges.setSelected(config.isAutoUploadExternalChanges());
    myPromptOnRemoteOverwrite.setSelectedItem(config.getPromptOnRemoteOverwrite());
    myNotifyRemoteChanges.setSelected(config.isNotifyRemoteChanges());
  }
}
