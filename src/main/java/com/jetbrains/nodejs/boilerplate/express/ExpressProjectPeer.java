/*
 * Builds the new-project settings form for an Express app: Node.js and npm executable paths plus
 * express-generator version, template engine and CSS engine choices. Editing the interpreter path
 * can re-suggest the npm path, and either path change re-queries the version view with both paths.
 * When a version is picked, its listener tells the registered state listeners whether settings are
 * usable and refills both engine combo boxes. validate checks paths, version and engines in that
 * order, and getSettings packs the current selections into an ExpressProjectSettings.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.javascript.nodejs.NodePathSettings;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ContainerUtilRt;
import com.intellij.util.ui.SwingHelper;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import com.jetbrains.nodejs.util.ui.UIHelper;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressProjectPeer implements WebProjectGenerator.GeneratorPeer<ExpressProjectSettings> {
    private static final String NODE_EXECUTABLE_PATH_LABEL = StringUtil.replace("&Node.js interpreter:", "&", "\u001B");
    private static final String NPM_EXECUTABLE_PATH_LABEL = StringUtil.replace("N&pm executable:", "&", "\u001B");
    /**
     * A copy-on-write list, so fireStateChanged iterates a snapshot even if a listener is added
     * meanwhile.
     */
    private final List<WebProjectGenerator.SettingsStateListener> myStateListeners = ContainerUtil.createLockFreeCopyOnWriteList();
    private final TextFieldWithHistoryWithBrowseButton myNodePathComponent;
    private final TextFieldWithBrowseButton myNpmPathComponent;
    private final NodePackageVersionView myExpressGeneratorVersionView;
    private final JComboBox myTemplateEngine;
    private final JComboBox myStylesheetEngine;
    private final JPanel myContentPanel;
    private final JPanel myOptionsPanel;
    /**
     * Last npm path filled in automatically; while the npm field still equals it, the user has not
     * overridden it and a new interpreter may replace it.
     */
    private String mySuggestedNpmPath;
    /**
     * Set only while updateNpmPathIfAppropriate writes the npm field, so the npm document listener
     * skips its own version refresh.
     */
    private boolean myAutoChangingNpmPath = false;

    protected ExpressProjectPeer() {
        myNodePathComponent = createNodeInterpreterPathFieldWithBrowseButton();
        myNpmPathComponent = createNpmPathFieldWithBrowseButton();
        // Seeds the suggestion with whatever the factory prefilled, which may be empty when no npm
        // file was found.
        mySuggestedNpmPath = myNpmPathComponent.getText();
        myTemplateEngine = UIHelper.createComboboxWithUnavailableDefaultValue();
        myStylesheetEngine = UIHelper.createComboboxWithUnavailableDefaultValue();
        myExpressGeneratorVersionView = new NodePackageVersionView("express-generator", new MyNodePackageVersionListener(), true);
        // On an interpreter change the npm suggestion is updated first, so the single version
        // refresh that follows sees both new paths.
        myNodePathComponent.getChildComponent().getTextEditor().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent e) {
                updateNpmPathIfAppropriate();
                updateExpressVersion();
            }
        });
        myNpmPathComponent.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent e) {
                // Without this guard an automatic npm update would trigger a second, redundant
                // version query right before the interpreter listener's own.
                if (!myAutoChangingNpmPath) {
                    updateExpressVersion();
                }
            }
        });
        // Runs one query for the prefilled paths, since listeners fire only on later edits.
        updateExpressVersion();
        myOptionsPanel = createOptionsPanel(myExpressGeneratorVersionView, myTemplateEngine, myStylesheetEngine);
        JPanel pathsPanel = createPathsPanel();
        myContentPanel = UIHelper.createGrowingDownPanelWithHorizontallyStretchedComponent(SwingHelper.newLeftAlignedVerticalPanel(pathsPanel, myOptionsPanel));
    }

    private void updateNpmPathIfAppropriate() {
        // A hand-edited npm path no longer matches the suggestion and is left alone; if no npm
        // file is found next to the interpreter, the old value also stays.
        if (myNpmPathComponent.getText().equals(mySuggestedNpmPath)) {
            File npmFile = guessNpmFileByInterpreterPath(myNodePathComponent.getText());
            if (npmFile != null) {
                String newNpmPath = npmFile.getAbsolutePath();
                mySuggestedNpmPath = newNpmPath;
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

    @Nullable
    private static File guessNpmFileByInterpreterPath(@NotNull String interpreterPath) {
        // Looks for npm beside the interpreter, e.g. /usr/local/bin/node gives /usr/local/bin/npm,
        // and C:\nodejs\node.exe on Windows gives C:\nodejs\npm.cmd. An empty or missing path
        // fails isFile and yields null.
        final File interpreterFile = new File(interpreterPath);
        if (interpreterFile.isFile()) {
            final File parentDir = interpreterFile.getParentFile();
            if (parentDir.isDirectory()) {
                File npmFile = new File(parentDir, SystemInfo.isWindows ? "npm.cmd" : "npm");
                if (npmFile.isFile() && npmFile.canExecute()) {
                    return npmFile;
                }
            }
        }
        return null;
    }

    private void updateExpressVersion() {
        // Hands both current paths to the version view, which reloads its version list from them.
        myExpressGeneratorVersionView.setInterpreter(myNodePathComponent.getText(), myNpmPathComponent.getText());
    }

    private void fireStateChanged(boolean validSettings) {
        // Each listener receives only the validity flag.
        for (WebProjectGenerator.SettingsStateListener listener : myStateListeners) {
            listener.stateChanged(validSettings);
        }
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return myContentPanel;
    }

    @Override
    public void buildUI(@NotNull SettingsStep settingsStep) {
        // The interpreter field is wrapped to stretch horizontally; the npm field is added as is,
        // and the options panel goes in as one block.
        settingsStep.addSettingsField(NODE_EXECUTABLE_PATH_LABEL, SwingHelper.wrapWithHorizontalStretch(myNodePathComponent));
        settingsStep.addSettingsField(NPM_EXECUTABLE_PATH_LABEL, myNpmPathComponent);
        settingsStep.addSettingsComponent(myOptionsPanel);
    }

    @NotNull
    @Override
    public ExpressProjectSettings getSettings() {
        // Expects validate to have returned null first: the casts and the version check assume the
        // selection state validate verifies, and otherwise fail with an exception.
        ExpressTemplateEngine templateEngine = (ExpressTemplateEngine) myTemplateEngine.getSelectedItem();
        ExpressStylesheetEngine cssEngine = (ExpressStylesheetEngine) myStylesheetEngine.getSelectedItem();
        //noinspection ConstantConditions
        NodePackageVersion expressGeneratorVersion = myExpressGeneratorVersionView.getVersion();
        if (expressGeneratorVersion == null) {
            throw new RuntimeException("express-generator version isn't selected");
        }
        return new ExpressProjectSettings(new File(myNodePathComponent.getText()), new File(myNpmPathComponent.getText()),
                expressGeneratorVersion, templateEngine, cssEngine);
    }

    @Override
    public ValidationInfo validate() {
        // Checks run in fixed order and the first failure wins, attached to its component: node
        // path, npm path, version, template engine, stylesheet engine.
        ValidationInfo info = validatePaths();
        if (info != null) {
            return info;
        }
        NodePackageVersion version = myExpressGeneratorVersionView.getVersion();
        if (version == null) {
            return new ValidationInfo("Express version is unavailable", myExpressGeneratorVersionView.getComboBox());
        }
        // tryCast yields null for an item that is not an engine, such as the combo's unavailable
        // default, so that case reports an error instead of throwing.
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
        // Node is checked before npm, so with both wrong only the node message appears.
        ValidationInfo info = validatePath(myNodePathComponent.getChildComponent().getTextEditor(), "Path to node is incorrect");
        if (info != null) {
            return info;
        }
        info = validatePath(myNpmPathComponent.getTextField(), "Path to npm is incorrect");
        if (info != null) {
            return info;
        }
        return null;
    }

    @Nullable
    private static ValidationInfo validatePath(@NotNull JTextField textComponent, @NotNull String errorMessage) {
        File nodePathFile = new File(textComponent.getText());
        // The file must exist as a regular file, be absolute and be executable; a bare name like
        // "node" fails even if it resolves on the PATH.
        if (!(nodePathFile.isFile() && nodePathFile.isAbsolute() && nodePathFile.canExecute())) {
            return new ValidationInfo(errorMessage, textComponent);
        }
        return null;
    }

    @Override
    public boolean isBackgroundJobRunning() {
        // Reports true while the version view is still loading versions.
        return myExpressGeneratorVersionView.isLoadingVersions();
    }

    @Override
    public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
        myStateListeners.add(listener);
    }

    @NotNull
    private static TextFieldWithHistoryWithBrowseButton createNodeInterpreterPathFieldWithBrowseButton() {
        TextFieldWithHistoryWithBrowseButton comp = NodeUIUtil.createNodeInterpreterTextField(null);
        // A saved interpreter path is prefilled, stored in the field's history and sizes the field
        // to fit; an empty setting leaves the field as the factory made it.
        String interpreterPath = NodeSettingsUtil.getSettings().getInterpreterPath();
        if (StringUtil.isNotEmpty(interpreterPath)) {
            TextFieldWithHistory textFieldWithHistory = comp.getChildComponent();
            textFieldWithHistory.setText(interpreterPath);
            textFieldWithHistory.addCurrentTextToHistory();
            SwingHelper.setPreferredWidthToFitText(comp);
        }
        return comp;
    }

    @NotNull
    private static TextFieldWithBrowseButton createNpmPathFieldWithBrowseButton() {
        NodePathSettings nodeSettings = NodeSettingsUtil.getSettings();

        // First tries the directory of the saved interpreter, then NodeSettingsUtil's own guess;
        // if both fail the field starts with no text.
        File npmFile = guessNpmFileByInterpreterPath(nodeSettings.getInterpreterPath());
        if (npmFile == null) {
            npmFile = NodeSettingsUtil.guessNpmExecutableFile();
        }
        final String initialText = npmFile != null ? npmFile.getAbsolutePath() : null;
        TextFieldWithBrowseButton button = createFilePathFieldWithBrowseButton("Select Node Package Manager",
                "Please specify absolute path to executable file - " + NodeSettingsUtil.NPM_EXE_FILE_BASE_NAME,
                initialText);
        return button;
    }

    @NotNull
    private static TextFieldWithBrowseButton createFilePathFieldWithBrowseButton(
            @NotNull String title, @NotNull String description, @Nullable String initialText) {
        final TextFieldWithBrowseButton comp = new TextFieldWithBrowseButton(new JTextField());
        // The chooser accepts a single local file.
        comp.addBrowseFolderListener(title, description, null, FileChooserDescriptorFactory.createSingleLocalFileDescriptor());
        if (initialText != null) {
            comp.setText(initialText);
        }
        return comp;
    }

    @NotNull
    private JPanel createPathsPanel() {
        // Node and npm rows, in that order, labelled with the same strings used by buildUI.
        List<Pair<String, Component>> titlesLines = ContainerUtil.<Pair<String, Component>>newArrayList(
                Pair.create(NODE_EXECUTABLE_PATH_LABEL, myNodePathComponent),
                Pair.create(NPM_EXECUTABLE_PATH_LABEL, myNpmPathComponent)
        );
        JPanel panel = UIHelper.createTitledLinePanel(titlesLines, 5, 5);
        return panel;
    }

    @NotNull
    private static JPanel createOptionsPanel(@NotNull final NodePackageVersionView versionView,
                                             @NotNull JComboBox templateEngine,
                                             @NotNull JComboBox cssEngine) {
        final JPanel tablePanel = new JPanel(new GridBagLayout());
        // Row 0 holds the version combo box and its refresh view in two columns; the engine rows
        // hold one combo each.
        addRow(tablePanel, 0, "Version of express-generator:", versionView.getComboBox(), versionView.getRefreshView());
        addRow(tablePanel, 1, "Template engine:", templateEngine);
        addRow(tablePanel, 2, "CSS engine:", cssEngine);
        tablePanel.setBorder(IdeBorderFactory.createTitledBorder("Options"));
        return tablePanel;
    }

    private static void addRow(@NotNull JPanel panel, int row, @NotNull String title, Component... components) {
        // Rows after the first get 5 pixels of top spacing.
        final int top = row == 0 ? 0 : 5;
        // The label sits in column 0, right-aligned at natural width.
        panel.add(new JLabel(title),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(top, 0, 0, 0), 0, 0));
        int column = 1;
        for (Component component : components) {
            // Components start at column 1; only the first one stretches horizontally, later ones
            // keep natural size.
            panel.add(component,
                    new GridBagConstraints(column, row, 1, 1, 0, 0, GridBagConstraints.WEST, column == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, new Insets(top, 5, 0, 0), 0, 0));
            column++;
        }
        // A trailing filler with weightx 1 takes all spare width so the row stays packed to the
        // left; for row 0 the label, combo and refresh view take columns 0 to 2 and the filler
        // column 3.
        panel.add(UIHelper.createEmptyPanel(),
                new GridBagConstraints(column, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    private class MyNodePackageVersionListener implements NodePackageVersionListener {
        @Override
        public void onVersionSelected(@Nullable NodePackageVersion selectedVersion) {
            // A null version reports invalid settings and empties both engine lists below.
            fireStateChanged(selectedVersion != null);
            List<ExpressTemplateEngine> templates = Collections.emptyList();
            List<ExpressStylesheetEngine> stylesheets = Collections.emptyList();
            if (selectedVersion != null) {
                // Mutable lists are needed because older versions add entries below.
                templates = ContainerUtilRt.newArrayList(ExpressTemplateEngine.JADE, ExpressTemplateEngine.EJS);
                stylesheets = ContainerUtilRt.newArrayList(ExpressStylesheetEngine.PLAIN_CSS, ExpressStylesheetEngine.STYLUS);
                // A version comparing at or below 3.0.0 also offers HOGAN, LESS and COMPASS, e.g.
                // 2.5.0 gets three template engines and four stylesheet engines, while 4.0.0 gets
                // two of each.
                if (selectedVersion.compareTo(NodePackageVersion.createFromRawVersion("3.0.0")) <= 0) {
                    templates.add(ExpressTemplateEngine.HOGAN);
                    stylesheets.add(ExpressStylesheetEngine.LESS);
                    stylesheets.add(ExpressStylesheetEngine.COMPASS);
                }
            }
            // Replaces each combo box's items with the computed list, passing null as the third
            // argument.
            SwingHelper.updateItems(myTemplateEngine, templates, null);
            SwingHelper.updateItems(myStylesheetEngine, stylesheets, null);
        }
    }
}
