/*
 * Builds the settings form for creating an Express project and turns it into an
 * ExpressProjectSettings holding the node path, the npm path, the express-generator version, a
 * template engine and a stylesheet engine. The constructor looks for node on PATH and guesses npm
 * from it. Editing either path passes both paths to the version view. Choosing a version refills
 * the two engine combo boxes and tells the registered listeners whether the settings are usable.
 * validate checks the paths, the version and both engines, and getSettings reads the same fields
 * and requires a selected version.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeSettingsUtil;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.nodejs.util.ui.UIHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressProjectPeer implements WebProjectGenerator.GeneratorPeer<ExpressProjectSettings> {
  /**
   * Label text shared by the paths form and buildUI, so both places show the same npm label.
   */
  private static final String NPM_EXECUTABLE_PATH_LABEL = "N\u001Bpm executable:";
  /**
   * A copy-on-write list, so listeners can be added while fireStateChanged is iterating without a
   * concurrent modification failure.
   */
  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  private final ReadonlyFieldWithHistoryWithBrowseButton myNodePathComponent;
  private final TextFieldWithBrowseButton myNpmPathComponent;
  private final NodePackageVersionView myExpressGeneratorVersionView;
  private final ComboBox myTemplateEngine;
  private final ComboBox myStylesheetEngine;
  private final JPanel myContentPanel;
  private final JPanel myOptionsPanel;
  /**
   * The last npm path the code filled in by itself. updateNpmPathIfAppropriate compares the field
   * against it to tell whether the user has typed their own npm path.
   */
  private String mySuggestedNpmPath;
  // true while the npm path is being replaced programmatically
  private boolean myAutoChangingNpmPath = false;

  /**
   * Order matters here: the interpreter is detected first, so the detected npm path is recorded as
   * the suggestion. The listeners are attached only after that initial fill, so it does not
   * trigger them.
   */
  protected ExpressProjectPeer() {
    myNodePathComponent = NodeUIUtil.createNodeInterpreterTextField(null);
    myNpmPathComponent = createNpmPathFieldWithBrowseButton();
    initializeInterpreter(myNodePathComponent, myNpmPathComponent);
    mySuggestedNpmPath = myNpmPathComponent.getText();
    myTemplateEngine = UIHelper.createComboboxWithUnavailableDefaultValue();
    myStylesheetEngine = UIHelper.createComboboxWithUnavailableDefaultValue();
    myExpressGeneratorVersionView = new NodePackageVersionView("express-generator",
                                                               new MyNodePackageVersionListener(),
                                                               true);
    // The npm guess is refreshed before the version update, so the version lookup runs with the
    // npm path that matches the new node path.
    myNodePathComponent.addListener(new Runnable() {
      @Override
      public void run() {
        updateNpmPathIfAppropriate();
        updateExpressVersion();
      }
    });
    // Skips changes made by updateNpmPathIfAppropriate, because the node-path listener calls
    // updateExpressVersion right after that change anyway. This avoids a second lookup.
    myNpmPathComponent.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        if (!myAutoChangingNpmPath) {
          updateExpressVersion();
        }
      }
    });
    // Explicit first lookup, because the initial fill happened before the listeners were attached.
    updateExpressVersion();
    myOptionsPanel = createOptionsPanel(myExpressGeneratorVersionView, myTemplateEngine, myStylesheetEngine);
    JPanel pathsPanel = createPathsPanel();
    myContentPanel = UIHelper.createGrowingDownPanelWithHorizontallyStretchedComponent(SwingHelper.newLeftAlignedVerticalPanel(pathsPanel,
                                                                                                                              myOptionsPanel));
  }

  /**
   * Only replaces the npm path while the field still equals the last suggestion. For example, if
   * the user typed their own npm path, changing node leaves it alone. If no npm path can be
   * guessed, both the field and the suggestion stay unchanged.
   */
  private void updateNpmPathIfAppropriate() {
    if (myNpmPathComponent.getText().equals(mySuggestedNpmPath)) {
      NodeSettings settings = new NodeSettings(myNodePathComponent.get());
      final String newNpmPath = settings.getGuessedNpmExePath();
      if (newNpmPath != null) {
        mySuggestedNpmPath = newNpmPath;
        // The flag is raised only around setText, and the finally block clears it even if setText
        // throws. Otherwise user edits would stop updating the version.
        myAutoChangingNpmPath = true;
        try {
          myNpmPathComponent.setText(newNpmPath);
        }
        finally {
          myAutoChangingNpmPath = false;
        }
      }
    }
  }

  /**
   * Hands both current paths to the version view, which may load versions in the background.
   * isBackgroundJobRunning reports that loading.
   */
  private void updateExpressVersion() {
    myExpressGeneratorVersionView.setInterpreter(myNodePathComponent.get(), myNpmPathComponent.getText());
  }

  /**
   * validSettings comes from the version listener and is true only when a version is selected.
   */
  private void fireStateChanged(boolean validSettings) {
    for (WebProjectGenerator.SettingsStateListener listener : myStateListeners) {
      listener.stateChanged(validSettings);
    }
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myContentPanel;
  }

  /**
   * Adds the node field, the npm field and the options panel to the wizard step as separate
   * fields, not the combined content panel that getComponent returns.
   */
  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsField("\u001BNode interpreter:", myNodePathComponent.getComponent());
    settingsStep.addSettingsField(NPM_EXECUTABLE_PATH_LABEL, myNpmPathComponent);
    settingsStep.addSettingsComponent(myOptionsPanel);
  }

  @NotNull
  @Override
  public ExpressProjectSettings getSettings() {
    // The engine items are cast without a check. validate is the method that tests whether real
    // engine values are selected.
    ExpressTemplateEngine templateEngine = (ExpressTemplateEngine)myTemplateEngine.getSelectedItem();
    ExpressStylesheetEngine cssEngine = (ExpressStylesheetEngine)myStylesheetEngine.getSelectedItem();
    NodePackageVersion expressGeneratorVersion = myExpressGeneratorVersionView.getVersion();
    // A missing version is reported by validate first. Calling getSettings without passing
    // validate ends in this RuntimeException.
    if (expressGeneratorVersion == null) {
      throw new RuntimeException("express-generator version isn't selected");
    }
    ExpressProjectSettings settings = new ExpressProjectSettings(new File(myNodePathComponent.get()), new File(myNpmPathComponent.getText()),
                                                                 expressGeneratorVersion, templateEngine, cssEngine);
    return settings;
  }

  /**
   * Checks run in a fixed order: node path, npm path, version, template engine, then stylesheet
   * engine. Only the first failure is returned, together with the component to highlight.
   */
  @Nullable
  @Override
  public ValidationInfo validate() {
    ValidationInfo info = validatePaths();
    if (info != null) return info;
    NodePackageVersion version = myExpressGeneratorVersionView.getVersion();
    if (version == null) {
      return new ValidationInfo("Unspecified express-generator package version", myExpressGeneratorVersionView.getComboBox());
    }
    // tryCast gives null when the selected item is not an ExpressTemplateEngine, for example the
    // unavailable default item or an empty combo after no version was chosen.
    ExpressTemplateEngine templateEngine = ObjectUtils.tryCast(myTemplateEngine.getSelectedItem(), ExpressTemplateEngine.class);
    if (templateEngine == null) {
      return new ValidationInfo("Template engine is unavailable", myTemplateEngine);
    }
    ExpressStylesheetEngine stylesheetEngine = ObjectUtils.tryCast(myStylesheetEngine.getSelectedItem(), ExpressStylesheetEngine.class);
    if (stylesheetEngine == null) {
      return new ValidationInfo("Stylesheet engine is unavailable", myStylesheetEngine);
    }
    return null;
  }

  @Nullable
  private ValidationInfo validatePaths() {
    ValidationInfo info = validatePath(myNodePathComponent.getComponent(), myNodePathComponent.get(), "Path to node is incorrect");
    if (info != null) return info;
    info = validatePath(myNpmPathComponent.getTextField(), myNpmPathComponent.getTextField().getText(), "Path to npm is incorrect");
    if (info != null) return info;
    return null;
  }

  /**
   * A path passes only if it is absolute, names an existing regular file and is executable. A bare
   * relative name such as "npm" fails even if it could be found on PATH.
   */
  @Nullable
  private static ValidationInfo validatePath(@NotNull JComponent textComponent, @NotNull String text,
                                             @NotNull String errorMessage) {
    File nodePathFile = new File(text);
    if (nodePathFile.isFile() && nodePathFile.isAbsolute() && nodePathFile.canExecute()) return null;
    return new ValidationInfo(errorMessage, textComponent);
  }

  @Override
  public boolean isBackgroundJobRunning() {
    return myExpressGeneratorVersionView.isLoadingVersions();
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myStateListeners.add(listener);
  }

  /**
   * Does nothing when node is not found on PATH, leaving both fields as they were created. npm is
   * first guessed from the node location and then from a general guess, and the field is set only
   * if one of them succeeds.
   */
  private static void initializeInterpreter(@NotNull ReadonlyFieldWithHistoryWithBrowseButton interpreterField,
                                            @NotNull TextFieldWithBrowseButton npmField) {
    final File interpreter = NodeDetectionUtil.findInterpreterInPath();
    if (interpreter != null) {
      interpreterField.set(interpreter.getAbsolutePath());
      interpreterField.setPreferredWidthToFitText();

      NodeSettings nodeSettings = new NodeSettings(interpreter.getAbsolutePath());
      String npmExePath = nodeSettings.getGuessedNpmExePath();
      if (npmExePath == null) {
        File npmExe = NodeSettingsUtil.guessNpmExecutableFile();
        npmExePath = npmExe != null ? npmExe.getAbsolutePath() : null;
      }
      if (npmExePath != null) {
        npmField.setText(npmExePath);
      }
    }
  }

  @NotNull
  private static TextFieldWithBrowseButton createNpmPathFieldWithBrowseButton() {
    TextFieldWithBrowseButton button = createFilePathFieldWithBrowseButton(
      "Select Node Package Manager",
      "Please specify absolute path to executable file - " + NodeSettingsUtil.NPM_EXE_FILE_BASE_NAME);
    return button;
  }

  /**
   * The browse dialog is limited to choosing a single local file.
   */
  @NotNull
  private static TextFieldWithBrowseButton createFilePathFieldWithBrowseButton(@NotNull String title, @NotNull String description) {
    TextFieldWithBrowseButton comp = new TextFieldWithBrowseButton(new JTextField());
    comp.addBrowseFolderListener(title, description, null, FileChooserDescriptorFactory.createSingleLocalFileDescriptor());
    return comp;
  }

  @NotNull
  private JPanel createPathsPanel() {
    FormBuilder builder = new FormBuilder();
    JPanel panel = builder.addLabeledComponent("&Node interpreter:", myNodePathComponent.getComponent())
      .addLabeledComponent(NPM_EXECUTABLE_PATH_LABEL, myNpmPathComponent).getPanel();
    return panel;
  }

  @NotNull
  private static JPanel createOptionsPanel(@NotNull NodePackageVersionView expressGeneratorVersionView, @NotNull ComboBox templateEngine,
                                           @NotNull ComboBox cssEngine) {
    LabeledComponent<JComponent> versionLabeledComponent = createLabeledComponent("&Version:",
                                                                                  expressGeneratorVersionView.getComponent());
    LabeledComponent<JComponent> templateLabeledComponent = createLabeledComponent("&Template:", templateEngine);
    LabeledComponent<JComponent> cssLabeledComponent = createLabeledComponent("&CSS:", cssEngine);
    // Aligns the three labels on a shared anchor so their components start at the same x position.
    UIUtil.mergeComponentsWithAnchor(versionLabeledComponent, templateLabeledComponent, cssLabeledComponent);
    // All three combo boxes get the same preferred width. The version combo sits in a different
    // panel than the engine combos, but still lines up with them.
    setMaxPreferredWidth(expressGeneratorVersionView.getComboBox(), templateEngine, cssEngine);
    JPanel expressGeneratorPanel = createExpressGeneratorPanel(versionLabeledComponent);
    JPanel optionsPanel = SwingHelper.newLeftAlignedVerticalPanel(templateLabeledComponent, Box.createVerticalStrut(4), cssLabeledComponent);
    optionsPanel.setBorder(IdeBorderFactory.createTitledBorder("Options"));
    JPanel panel = SwingHelper.newLeftAlignedVerticalPanel(Box.createVerticalStrut(10), expressGeneratorPanel, Box.createVerticalStrut(4),
                                                           optionsPanel);
    return panel;
  }

  /**
   * Uses the widest preferred width. For example, widths 80, 120 and 100 all become 120. With no
   * arguments nothing changes.
   */
  private static void setMaxPreferredWidth(ComboBox... comboBoxes) {
    int maxWidth = 0;
    for (ComboBox box : comboBoxes) {
      maxWidth = Math.max(maxWidth, box.getPreferredSize().width);
    }
    for (ComboBox box : comboBoxes) {
      SwingHelper.setPreferredWidth(box, maxWidth);
    }
  }

  @NotNull
  private static LabeledComponent<JComponent> createLabeledComponent(@NotNull String text, @NotNull JComponent comp) {
    // The zero-gap left FlowLayout wrapper keeps the component at its preferred width instead of
    // letting the label layout stretch it.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(comp);
    LabeledComponent<JComponent> labeledComponent = LabeledComponent.create((JComponent)panel, text);
    labeledComponent.setLabelLocation(BorderLayout.WEST);
    return labeledComponent;
  }

  @NotNull
  private static JPanel createExpressGeneratorPanel(@NotNull LabeledComponent<JComponent> versionLabeledComponent) {
    JEditorPane descriptionPane = SwingHelper.createHtmlViewer(true, UIUtil.getTitledBorderFont(), null, null);
    Color color = UIUtil.getLabelForeground();
    // The link is colored with the label foreground, so it matches the surrounding text.
    SwingHelper.setHtml(descriptionPane, getExpressGeneratorDescriptionHtml(color), color);
    // Clicking the link opens it in the browser through BrowserHyperlinkListener.
    descriptionPane.addHyperlinkListener(new BrowserHyperlinkListener());
    versionLabeledComponent.setBorder(BorderFactory.createEmptyBorder(4, 20, 0, 0));
    JPanel panel = SwingHelper.newLeftAlignedVerticalPanel(descriptionPane, versionLabeledComponent);
    return panel;
  }

  @NotNull
  private static String getExpressGeneratorDescriptionHtml(@Nullable Color linkColor) {
    StringBuilder builder = new StringBuilder();
    // Builds the HTML by hand. The style attribute is added only when a color is given, using
    // ColorUtil's hex form after '#'.
    builder.append("Application will be created by <a href='https://www.npmjs.com/package/express-generator'");
    if (linkColor != null) {
      builder.append(" style='color:#").append(ColorUtil.toHex(linkColor)).append("'");
    }
    builder.append(">express-generator</a>");
    String s = builder.toString();
    return s;
  }

  /**
   * Keeps the engine combos in step with the chosen express-generator version and reports validity
   * to the wizard listeners.
   */
  private class MyNodePackageVersionListener implements NodePackageVersionListener {
    @Override
    public void onVersionSelected(@Nullable NodePackageVersion selectedVersion) {
      // When no version is selected, both lists stay empty, so both combos are cleared and
      // listeners receive false.
      List<ExpressTemplateEngine> templates = Collections.emptyList();
      List<ExpressStylesheetEngine> stylesheets = Collections.emptyList();
      if (selectedVersion != null) {
        templates = ContainerUtil.newArrayList(ExpressTemplateEngine.JADE, ExpressTemplateEngine.EJS);
        stylesheets = ContainerUtil.newArrayList(ExpressStylesheetEngine.PLAIN_CSS, ExpressStylesheetEngine.STYLUS);
        // Both comparisons include the boundary. Version 3.0.0 offers Jade, EJS, Hbs and Hogan,
        // plus plain CSS, Stylus, Less, Compass and Sass. Version 4.2.0 offers only Jade and EJS,
        // plus plain CSS, Stylus and Sass. Version 4.13.1 offers only Jade, EJS, plain CSS and
        // Stylus.
        if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("3.0.0")) <= 0) {
          templates.add(ExpressTemplateEngine.HBS);
          templates.add(ExpressTemplateEngine.HOGAN);
          stylesheets.add(ExpressStylesheetEngine.LESS);
          stylesheets.add(ExpressStylesheetEngine.COMPASS);
        }
        if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("4.13.0")) <= 0) {
          stylesheets.add(ExpressStylesheetEngine.SASS);
        }
      }
      // The combos are refilled before listeners are notified, so a listener that calls validate
      // sees the new items.
      SwingHelper.updateItems(myTemplateEngine, templates, null);
      SwingHelper.updateItems(myStylesheetEngine, stylesheets, null);
      fireStateChanged(selectedVersion != null);
    }
  }
}
