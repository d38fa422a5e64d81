/*
 * Builds the new-project settings form for an Express application and turns its state into an
 * ExpressProjectSettings. The constructor wires a Node interpreter field, a package manager field
 * tied to it, an express-generator version view and two engine combo boxes. Choosing a version
 * refills the engine combos through the inner listener. Interpreter changes, package manager
 * selection and version selection all notify the registered state listeners. getSettings throws a
 * RuntimeException when no version is chosen or resolution fails, so callers are expected to check
 * validate() first.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreterType;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.nodejs.util.ui.UIHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressProjectPeer implements WebProjectGenerator.GeneratorPeer<ExpressProjectSettings> {
  /**
   * Filled by addSettingsStateListener and read by fireStateChanged; the copy-on-write list lets
   * iteration run over a snapshot while listeners are being added.
   */
  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  private final NodeJsInterpreterField myInterpreterField;
  private final NodePackageField myNpmPackageField;
  private final NodePackageVersionView myExpressGeneratorVersionView;
  private final ComboBox<ExpressTemplateEngine> myTemplateEngine;
  private final ComboBox<ExpressStylesheetEngine> myStylesheetEngine;
  private final JPanel myContentPanel;
  private final JPanel myOptionsPanel;

  /**
   * Every field is bound to the IDE's default project, and the interpreter field overrides
   * isDefaultProjectInterpreterField to report itself as such.
   */
  protected ExpressProjectPeer() {
    Project defaultProject = ProjectManager.getInstance().getDefaultProject();
    myInterpreterField = new NodeJsInterpreterField(defaultProject, false, true) {
      @Override
      public boolean isDefaultProjectInterpreterField() {
        return true;
      }
    };

    // Preselects the first interpreter of the downloadable type when that type is available;
    // otherwise it falls back to the interpreter configured for the default project.
    NodeJsDownloadableInterpreterType downloadable = NodeJsDownloadableInterpreterType.getInstance();
    if (downloadable.isAvailable()) {
      myInterpreterField.setInterpreterRef(NodeJsInterpreterRef.create(downloadable.getInterpreters().iterator().next()));
    }
    else {
      myInterpreterField.setInterpreterRef(NodeJsInterpreterManager.getInstance(defaultProject).getInterpreterRef());
    }

    // The package manager field is created from the interpreter field, and npm is preselected.
    myNpmPackageField = NpmUtil.createPackageManagerPackageField(myInterpreterField, true);
    myNpmPackageField.setSelectedRef(NodePackageRef.create("npm"));

    myTemplateEngine = UIHelper.createCombobox("Unavailable");
    // In Swing the prototype value sizes the combo from that one item's rendering, not from the
    // items currently loaded, so the width stays stable as the list is refilled.
    myTemplateEngine.setPrototypeDisplayValue(ExpressTemplateEngine.NO_VIEW);

    myStylesheetEngine = UIHelper.createCombobox("Unavailable");

    NodePackageVersionListener listener = new MyNodePackageVersionListener();
    myExpressGeneratorVersionView = new NodePackageVersionView("express-generator", listener);
    myExpressGeneratorVersionView.update();

    myOptionsPanel = createOptionsPanel(myExpressGeneratorVersionView, myTemplateEngine, myStylesheetEngine);

    JPanel pathsPanel = createPathsPanel();
    myContentPanel = UIHelper.createGrowingDownPanelWithHorizontallyStretchedComponent(
      SwingHelper.newLeftAlignedVerticalPanel(pathsPanel, myOptionsPanel));

    // Both change listeners rerun the full validate() chain and pass listeners true only when it
    // returns null.
    myInterpreterField.addChangeListener(newInterpreter -> fireStateChanged(validate() == null));

    myNpmPackageField.addSelectionListener(aPackage -> fireStateChanged(validate() == null));
  }

  /**
   * Refreshes the available template and stylesheet engines for the selected express-generator version.
   */
  private class MyNodePackageVersionListener implements NodePackageVersionListener {
    @Override
    public void onVersionSelected(@Nullable NodePackageVersion selectedVersion) {
      List<ExpressTemplateEngine> templates = Collections.emptyList();
      List<ExpressStylesheetEngine> stylesheets = Collections.emptyList();
      if (selectedVersion != null) {
        templates = ContainerUtil.newArrayList(ExpressTemplateEngine.JADE, ExpressTemplateEngine.EJS);
        stylesheets = ContainerUtil.newArrayList(ExpressStylesheetEngine.PLAIN_CSS, ExpressStylesheetEngine.STYLUS);

        // Versions at or below 3.0.0 get two extra template engines and two extra stylesheet
        // engines.
        if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("3.0.0")) <= 0) {
          templates.add(ExpressTemplateEngine.HBS);
          templates.add(ExpressTemplateEngine.HOGAN);

          stylesheets.add(ExpressStylesheetEngine.LESS);
          stylesheets.add(ExpressStylesheetEngine.COMPASS);
        }

        // For any version at or above 4.16.0, this replaces the template list built above with
        // every ExpressTemplateEngine except JADE. The stylesheet additions above are kept.
        if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("4.16.0")) >= 0) {
          templates = ContainerUtil.newArrayList(ExpressTemplateEngine.values());
          templates.remove(ExpressTemplateEngine.JADE);
        }
        else if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("4.15.0")) >= 0) {
          templates = ContainerUtil.newArrayList(ExpressTemplateEngine.values());
          templates.remove(ExpressTemplateEngine.JADE);
          templates.remove(ExpressTemplateEngine.NO_VIEW);
        }

        // Independent of the template branches above, so SASS is added to every version at or
        // below 4.13.0, including the 3.0.0 range.
        if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("4.13.0")) <= 0) {
          stylesheets.add(ExpressStylesheetEngine.SASS);
        }
      }

      // For any non-null version the list holds JADE or PUG, so a null default only occurs after
      // the combos are emptied for a null version.
      ExpressTemplateEngine defaultTemplateEngine = getDefaultTemplateEngine(templates);
      SwingHelper.updateItems(myTemplateEngine, templates, defaultTemplateEngine);
      SwingHelper.updateItems(myStylesheetEngine, stylesheets, ExpressStylesheetEngine.PLAIN_CSS);

      // Reports validity from the version alone without calling validate(), so an invalid
      // interpreter or package manager does not make this notification false.
      fireStateChanged(selectedVersion != null);
    }
  }

  /**
   * Each listener receives the same flag, in registration order.
   */
  private void fireStateChanged(boolean validSettings) {
    for (WebProjectGenerator.SettingsStateListener listener : myStateListeners) {
      listener.stateChanged(validSettings);
    }
  }

  @Nullable
  private static ExpressTemplateEngine getDefaultTemplateEngine(@NotNull List<ExpressTemplateEngine> templates) {
    if (templates.contains(ExpressTemplateEngine.PUG)) {
      return ExpressTemplateEngine.PUG;
    }

    if (templates.contains(ExpressTemplateEngine.JADE)) {
      return ExpressTemplateEngine.JADE;
    }

    return null;
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myContentPanel;
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    // replaceMnemonicAmpersand turns the ampersand into the mnemonic marker, matching the labels
    // in createPathsPanel.
    settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand("&Node interpreter:"), myInterpreterField);
    settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand("Package &manager:"), myNpmPackageField);
    settingsStep.addSettingsComponent(myOptionsPanel);
  }

  @NotNull
  @Override
  public ExpressProjectSettings getSettings() {
    // A null version means the view has nothing selected yet.
    NodePackageVersion expressGeneratorVersion = myExpressGeneratorVersionView.getVersion();
    if (expressGeneratorVersion == null) {
      throw new RuntimeException("express-generator version isn't selected");
    }

    // Chooses the fallback template engine from the raw version: "4.14.1" gives JADE, "4.16.1"
    // gives PUG, and text SemVer cannot parse is treated like a new version and gives PUG.
    SemVer ver = SemVer.parseFromText(expressGeneratorVersion.getRawVersion());
    ExpressTemplateEngine defaultTemplateEngine = ExpressTemplateEngine.JADE;
    if (ver == null || ver.isGreaterOrEqualThan(4, 15, 0)) {
      defaultTemplateEngine = ExpressTemplateEngine.PUG;
    }
    // The fallbacks apply only when a combo has no selected item, for example after it was
    // emptied.
    ExpressTemplateEngine templateEngine = ObjectUtils.notNull((ExpressTemplateEngine)myTemplateEngine.getSelectedItem(), defaultTemplateEngine);
    ExpressStylesheetEngine cssEngine = ObjectUtils.notNull((ExpressStylesheetEngine)myStylesheetEngine.getSelectedItem(), ExpressStylesheetEngine.PLAIN_CSS);

    NodeJsInterpreterRef interpreterRef = myInterpreterField.getInterpreterRef();
    NodeJsInterpreter interpreter;
    try {
      // Checked resolution failures are rethrown unchecked with the same message and the original
      // exception as cause.
      interpreter = interpreterRef.resolveNotNull(myInterpreterField.getProject());
    }
    catch (ExecutionException e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    NodePackageRef npmPkgRef = myNpmPackageField.getSelectedRef();
    NodePackage npmPkg;
    try {
      // The package manager is resolved against the interpreter resolved just above.
      npmPkg = NpmUtil.resolvePackageRefOrThrow(npmPkgRef, null, interpreter);
    }
    catch (ExecutionException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    return new ExpressProjectSettings(interpreterRef, interpreter, npmPkgRef, npmPkg, expressGeneratorVersion, templateEngine, cssEngine);
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
    NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();

    String errorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, myInterpreterField);
    }

    try {
      NodePackageRef npmRef = myNpmPackageField.getSelectedRef();
      NodePackage npm = NpmUtil.resolvePackageRefOrThrow(npmRef, null, interpreter);
      errorMessage = npm.getErrorMessage("npm");
      if (errorMessage != null) {
        return new ValidationInfo(errorMessage, myNpmPackageField);
      }
    }
    catch (ExecutionException e) {
      return new ValidationInfo(e.getMessage(), myNpmPackageField);
    }

    NodePackageVersion version = myExpressGeneratorVersionView.getVersion();
    if (version == null) {
      if (myExpressGeneratorVersionView.isLoadingVersions()) {
        // While versions are still loading, an empty message with no component keeps the form
        // invalid without pointing the user at a field.
        return new ValidationInfo("", null);
      }
      else {
        return new ValidationInfo("Unspecified express-generator package version", myExpressGeneratorVersionView.getComboBox());
      }
    }

    // tryCast yields null both for an empty selection and for an item that is not an engine, such
    // as a combo left empty after a null version.
    if (ObjectUtils.tryCast(myTemplateEngine.getSelectedItem(), ExpressTemplateEngine.class) == null) {
      return new ValidationInfo("Template engine is unavailable", myTemplateEngine);
    }

    if (ObjectUtils.tryCast(myStylesheetEngine.getSelectedItem(), ExpressStylesheetEngine.class) == null) {
      return new ValidationInfo("Stylesheet engine is unavailable", myStylesheetEngine);
    }

    return null;
  }

  @Override
  public boolean isBackgroundJobRunning() {
    // Reports the version view's loading state, the same condition that makes validate() return an
    // empty message.
    return myExpressGeneratorVersionView.isLoadingVersions();
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myStateListeners.add(listener);
  }

  @NotNull
  private JPanel createPathsPanel() {
    // Builds the labeled rows for the content panel; buildUI passes these same field instances to
    // the settings step instead.
    return new FormBuilder()
      .addLabeledComponent("&Node interpreter:", myInterpreterField)
      .addLabeledComponent("Package &manager:", myNpmPackageField)
      .getPanel();
  }

  @NotNull
  private static JPanel createOptionsPanel(@NotNull NodePackageVersionView expressGeneratorVersionView,
                                           @NotNull ComboBox templateEngine,
                                           @NotNull ComboBox cssEngine) {
    LabeledComponent<JComponent> versionLabeledComponent = createLabeledComponent("&Version:", expressGeneratorVersionView.getComponent());
    LabeledComponent<JComponent> templateLabeledComponent = createLabeledComponent("Vie&w Engine:", templateEngine);
    LabeledComponent<JComponent> cssLabeledComponent = createLabeledComponent("&Stylesheet Engine:", cssEngine);
    // Anchors the three labels together so their components start at a common horizontal offset.
    UIUtil.mergeComponentsWithAnchor(versionLabeledComponent, templateLabeledComponent, cssLabeledComponent);
    // Equalizes the three combos, which only has effect because it runs before the panels are
    // assembled.
    setMaxPreferredWidth(expressGeneratorVersionView.getComboBox(), templateEngine, cssEngine);

    JPanel expressGeneratorPanel = createExpressGeneratorPanel(versionLabeledComponent);
    JPanel optionsPanel = SwingHelper.newLeftAlignedVerticalPanel(
      templateLabeledComponent, Box.createVerticalStrut(4), cssLabeledComponent
    );
    optionsPanel.setBorder(IdeBorderFactory.createTitledBorder("Options"));

    return SwingHelper.newLeftAlignedVerticalPanel(
      Box.createVerticalStrut(10), expressGeneratorPanel, Box.createVerticalStrut(4), optionsPanel
    );
  }

  /**
   * Two passes: the first finds the widest preferred width, the second applies it to all boxes.
   * Widths 120, 90 and 150 all become 150.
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
    // A left-aligned FlowLayout with zero gaps keeps the component at its preferred size instead
    // of letting the labeled component stretch it.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(comp);
    LabeledComponent<JComponent> labeledComponent = LabeledComponent.create(panel, text);
    labeledComponent.setLabelLocation(BorderLayout.WEST);

    return labeledComponent;
  }

  @NotNull
  private static JPanel createExpressGeneratorPanel(@NotNull LabeledComponent<JComponent> versionLabeledComponent) {
    // The description uses the titled-border font and label foreground colour.
    // BrowserHyperlinkListener opens its link in the browser.
    JEditorPane descriptionPane = SwingHelper.createHtmlViewer(true, UIUtil.getTitledBorderFont(), null, null);
    Color color = UIUtil.getLabelForeground();
    SwingHelper.setHtml(descriptionPane, getExpressGeneratorDescriptionHtml(), color);
    descriptionPane.addHyperlinkListener(new BrowserHyperlinkListener());

    // Indents the version row by 20 pixels scaled for the screen, with 4 pixels above, beneath the
    // description.
    versionLabeledComponent.setBorder(BorderFactory.createEmptyBorder(4, JBUIScale.scale(20), 0, 0));

    return SwingHelper.newLeftAlignedVerticalPanel(descriptionPane, versionLabeledComponent);
  }

  @NotNull
  private static String getExpressGeneratorDescriptionHtml() {
    return "Application will be created by <a href='https://www.npmjs.com/package/express-generator'>express-generator</a>";
  }
}
