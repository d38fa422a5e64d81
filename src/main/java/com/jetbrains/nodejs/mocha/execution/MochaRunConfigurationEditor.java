/*
 * Builds and drives the Swing form that edits a MochaRunConfiguration. The constructor lays out a
 * two-column grid, with labels on the left padded to one width and fields on the right; the
 * environment-variable component spans both columns on the last row. The interpreter and Mocha
 * package fields show shared values: resetEditorFrom reads them from MochaGlobalSettingsUtil and
 * applyEditorTo writes them back there. The working directory, test directory and environment come
 * from and go to the configuration's MochaRunSettings. The Mocha package field fills its dropdown
 * by searching for modules named mocha from the project base directory.
 */
package com.jetbrains.nodejs.mocha.execution;

import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ui.SwingHelper;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MochaRunConfigurationEditor extends SettingsEditor<MochaRunConfiguration> {

  private final Project myProject;
  private final JPanel myRootComponent;
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterPathTextFieldWithBrowseButton;
  private final TextFieldWithHistoryWithBrowseButton myMochaPackageDirPathTextFieldWithBrowseButton;
  private final TextFieldWithBrowseButton myWorkingDirTextFieldWithBrowseButton;
  private final TextFieldWithBrowseButton myTestDirTextFieldWithBrowseButton;
  private final EnvironmentVariablesComponent myEnvironmentComponent = new EnvironmentVariablesComponent();

  public MochaRunConfigurationEditor(@NotNull Project project) {
    myProject = project;

    // Pixel gaps: verticalSpace is the top inset of every row after the first, and horizontalSpace
    // is the left inset of the field column.
    int verticalSpace = 4;
    int horizontalSpace = 10;
    JPanel panel = new JPanel(new GridBagLayout());

    //
    // Node.js interpreter
    //
    JLabel nodeInterpreterLabel = new JLabel("Node.js interpreter:");
    nodeInterpreterLabel.setDisplayedMnemonic('o');
    // Label column: gridx 0 with weightx 0, so it never takes extra width. It is anchored EAST so
    // the text sits next to its field, with no fill.
    panel.add(nodeInterpreterLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
      0, 0, 0, 0), 0, 0));
    myNodeInterpreterPathTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    nodeInterpreterLabel.setLabelFor(myNodeInterpreterPathTextFieldWithBrowseButton);
    // Field column: gridx 1 with weightx 1 and HORIZONTAL fill, so widening the dialog widens only
    // the fields.
    panel.add(myNodeInterpreterPathTextFieldWithBrowseButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
      0, horizontalSpace, 0, 0), 0, 0));

    //
    // Mocha node package
    //
    JLabel mochaPackageLabel = new JLabel("Mocha node package:");
    mochaPackageLabel.setDisplayedMnemonic('M');
    // Rows 1 to 3 repeat the row-0 constraints with gridy raised by one and a top inset of
    // verticalSpace.
    panel.add(mochaPackageLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
      verticalSpace, 0, 0, 0), 0, 0));
    myMochaPackageDirPathTextFieldWithBrowseButton = createMochaPackageDirPathTextField(project);
    mochaPackageLabel.setLabelFor(myMochaPackageDirPathTextFieldWithBrowseButton);
    panel.add(myMochaPackageDirPathTextFieldWithBrowseButton, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
      verticalSpace, horizontalSpace, 0, 0), 0, 0));

    //
    // Working directory
    //
    JLabel workingDirLabel = new JLabel("Working directory:");
    workingDirLabel.setDisplayedMnemonic('W');
    panel.add(workingDirLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(verticalSpace, 0, 0, 0), 0, 0));
    myWorkingDirTextFieldWithBrowseButton = createWorkingDirTextField(project);
    workingDirLabel.setLabelFor(myWorkingDirTextFieldWithBrowseButton);
    panel.add(myWorkingDirTextFieldWithBrowseButton, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(verticalSpace, horizontalSpace, 0, 0), 0, 0));

    //
    // Test directory
    //
    JLabel testDirLabel = new JLabel("Test directory:");
    testDirLabel.setDisplayedMnemonic('d');
    panel.add(testDirLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(verticalSpace, 0, 0, 0), 0, 0));
    myTestDirTextFieldWithBrowseButton = createTestDirPathTextField(project);
    testDirLabel.setLabelFor(myTestDirTextFieldWithBrowseButton);
    panel.add(myTestDirTextFieldWithBrowseButton, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(verticalSpace, horizontalSpace, 0, 0), 0, 0));

    myEnvironmentComponent.setLabelLocation(BorderLayout.WEST);
    // gridwidth 2 lets the environment component span both columns on row 4. Its own label sits
    // inside it, on the WEST side as set above.
    panel.add(myEnvironmentComponent, new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(verticalSpace, horizontalSpace, 0, 0), 0, 0));

    // The environment component's label is included so it lines up with the four grid labels.
    ensureMaxWidth(nodeInterpreterLabel,
                   mochaPackageLabel,
                   workingDirLabel,
                   testDirLabel,
                   myEnvironmentComponent.getLabel());

    myRootComponent = panel;
  }

  /**
   * Works in two passes. The first finds the widest preferred width; the second right-aligns each
   * label and widens the narrower ones to that width, keeping their height. With widths 120, 95
   * and 110, maxWidth is 120, and the 95 and 110 labels get preferred width 120 while the 120
   * label is left as is. With no labels, both loops do nothing.
   */
  private static void ensureMaxWidth(@NotNull JLabel... labels) {
    int maxWidth = -1;
    for (JLabel label : labels) {
      maxWidth = Math.max(maxWidth, label.getPreferredSize().width);
    }
    for (JLabel label : labels) {
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      Dimension pref = label.getPreferredSize();
      if (pref.width < maxWidth) {
        label.setPreferredSize(new Dimension(maxWidth, pref.height));
      }
    }
  }

  @NotNull
  private TextFieldWithHistoryWithBrowseButton createMochaPackageDirPathTextField(@NotNull Project project) {
    // Besides the values added by setTextAndAddToHistory, the dropdown gets its items from the
    // producer below.
    TextFieldWithHistoryWithBrowseButton packageDirPathComponent = new TextFieldWithHistoryWithBrowseButton();
    TextFieldWithHistory textFieldWithHistory = packageDirPathComponent.getChildComponent();
    textFieldWithHistory.setHistorySize(-1);
    SwingHelper.addHistoryOnExpansion(textFieldWithHistory, new NotNullProducer<List<String>>() {
      @NotNull
      @Override
      public List<String> produce() {
        // The producer builds a fresh list on each call. It prepares the node settings and then
        // searches for modules named mocha, starting at the project base directory.
        NodeSettings nodeSettings = NodeSettingsUtil.getSettings();
        nodeSettings.initGlobalNodeModulesDir();
        List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
        VirtualFile requester = myProject.getBaseDir();
        NodeModuleSearchUtil.findModulesWithName(modules, "mocha", requester, nodeSettings, true);
        List<String> moduleDirs = ContainerUtil.newArrayListWithExpectedSize(modules.size());
        for (CompletionModuleInfo module : modules) {
          VirtualFile dir = module.getVirtualFile();
          // Keeps only results backed by an existing directory and converts their paths to
          // platform separators, so on Windows C:/p/node_modules/mocha is shown as
          // C:\p\node_modules\mocha.
          if (dir != null && dir.isDirectory()) {
            moduleDirs.add(FileUtil.toSystemDependentName(dir.getPath()));
          }
        }
        // Sorted alphabetically so the dropdown order does not depend on the order the search
        // returns modules in.
        Collections.sort(moduleDirs);
        return moduleDirs;
      }
    });
    // Adds path completion and a single-folder chooser to the field. The test and working
    // directory fields below get the same setup with their own dialog titles.
    SwingHelper.installFileCompletionAndBrowseDialog(project,
                                                     packageDirPathComponent,
                                                     NodeJSBundle.message("runConfiguration.mocha.package_dir.browse_dialog.title"),
                                                     FileChooserDescriptorFactory.createSingleFolderDescriptor());
    return packageDirPathComponent;
  }

  @NotNull
  private static TextFieldWithBrowseButton createTestDirPathTextField(@NotNull Project project) {
    // Wraps a plain JTextField, so unlike the two history fields this one has no dropdown.
    TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(new JTextField());
    SwingHelper.installFileCompletionAndBrowseDialog(project,
                                                     textFieldWithBrowseButton,
                                                     NodeJSBundle.message("runConfiguration.mocha.test_dir.browse_dialog.title"),
                                                     FileChooserDescriptorFactory.createSingleFolderDescriptor());
    return textFieldWithBrowseButton;
  }

  @NotNull
  private static TextFieldWithBrowseButton createWorkingDirTextField(@NotNull Project project) {
    TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(new JTextField());
    SwingHelper.installFileCompletionAndBrowseDialog(project,
                                                     textFieldWithBrowseButton,
                                                     NodeJSBundle.message("runConfiguration.mocha.working_dir.browse_dialog.title"),
                                                     FileChooserDescriptorFactory.createSingleFolderDescriptor());
    return textFieldWithBrowseButton;
  }

  @Override
  protected void resetEditorFrom(@NotNull MochaRunConfiguration configuration) {
    MochaRunSettings runSettings = configuration.getRunSettings();
    // The interpreter and package paths are read from MochaGlobalSettingsUtil, not from the
    // configuration, so the editor shows the shared values rather than per-configuration ones.
    String nodeInterpreterPath = MochaGlobalSettingsUtil.getNodeInterpreterPath();
    // Also added to history so the current value appears in the dropdown alongside any modules
    // found.
    setTextAndAddToHistory(myNodeInterpreterPathTextFieldWithBrowseButton.getChildComponent(), nodeInterpreterPath);
    String karmaNodePackageDir = MochaGlobalSettingsUtil.getMochaNodePackageDir(myProject, null);
    setTextAndAddToHistory(myMochaPackageDirPathTextFieldWithBrowseButton.getChildComponent(), karmaNodePackageDir);
    // The remaining fields come from the configuration's own run settings.
    myWorkingDirTextFieldWithBrowseButton.setText(runSettings.getWorkingDir());
    myTestDirTextFieldWithBrowseButton.setText(runSettings.getTestDirPath());
    myEnvironmentComponent.setEnvs(runSettings.getEnv());
    myEnvironmentComponent.setPassParentEnvs(runSettings.isPassParentEnv());
  }

  private static void setTextAndAddToHistory(@NotNull TextFieldWithHistory textFieldWithHistory, @Nullable String text) {
    textFieldWithHistory.setText(text);
    textFieldWithHistory.addCurrentTextToHistory();
  }

  @Override
  protected void applyEditorTo(@NotNull MochaRunConfiguration configuration) throws ConfigurationException {
    // The two global paths are saved through MochaGlobalSettingsUtil as soon as Apply runs, before
    // any validation. checkConfiguration gets its paths from that util's getters, not from the
    // configuration.
    String nodeInterpreterPath = myNodeInterpreterPathTextFieldWithBrowseButton.getChildComponent().getText();
    MochaGlobalSettingsUtil.storeNodeInterpreterPath(nodeInterpreterPath);
    String mochaNodePackageDir = myMochaPackageDirPathTextFieldWithBrowseButton.getChildComponent().getText();
    MochaGlobalSettingsUtil.storeMochaPackageDir(myProject, mochaNodePackageDir);
    String workingDirPath = myWorkingDirTextFieldWithBrowseButton.getText();
    String testDirPath = myTestDirTextFieldWithBrowseButton.getText();

    // A new MochaRunSettings is built from the form and replaces the old object as a whole; only
    // these four values are taken from the form.
    MochaRunSettings.Builder builder = new MochaRunSettings.Builder();
    builder.setWorkingDir(workingDirPath)
      .setTestDirPath(testDirPath)
      .setEnv(myEnvironmentComponent.getEnvs())
      .setPassParentEnv(myEnvironmentComponent.isPassParentEnvs());
    configuration.setRunSettings(builder.build());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    // Returns the panel built once in the constructor, so every call yields the same instance.
    return myRootComponent;
  }
}
