/*
 * Opens a modal dialog that asks for a V8 log file, a Node interpreter, a tick path and view
 * parameters, then shows CPU profiling results for that log in a tool window. actionPerformed
 * builds the form and pre-fills the interpreter and tick path from their histories. It wires
 * listeners that re-check, on typing, key presses and action events, whether all three paths are
 * non-blank, and enable or disable OK to match. A red hint label shows a version warning for the
 * chosen interpreter.
 */
package com.jetbrains.nodejs.run.profile.cpu;

import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.javascript.nodejs.NodeLocalVersionsManager;
import com.intellij.lang.javascript.linter.NodeModuleConfigurationView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;
import com.jetbrains.nodejs.run.profile.cpu.view.NodeProfilingResultsComponent;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings;
import com.jetbrains.nodejs.run.profile.settings.V8ProfileViewParametersPanel;

import icons.NodeJSIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;

/**
 * Extends DumbAwareAction, so the action stays available while the IDE is indexing.
 */
public class ReadV8LogAction extends DumbAwareAction {

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.run.profile.cpu.ReadV8LogAction");

  public ReadV8LogAction() {
    super("Analyze V8 Profiling Log...", "Read V8 profiling log file, show CPU profiling results.", NodeJSIcons.OpenV8ProfilingLog);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {

    DataContext dc = e.getDataContext();
    Project project = PlatformDataKeys.PROJECT.getData(dc);
    // With no project in the event's data context there is nowhere to show results, so the action
    // returns without a dialog.
    if (project == null) {
      return;
    }

    // The view is used for its Node interpreter field and for width setup of its components.
    NodeModuleConfigurationView moduleConfigurationView =
      new NodeModuleConfigurationView(project, "tick", "tick", null);
    final TextFieldWithBrowseButton fileField = new TextFieldWithBrowseButton();
    SwingHelper.installFileCompletionAndBrowseDialog(project, fileField, "Select V8 log file",
                                                     FileChooserDescriptorFactory.createSingleLocalFileDescriptor());

    final TextFieldWithHistoryWithBrowseButton interpreterField = moduleConfigurationView.getNodeInterpreterField();
    // The getter reads the interpreter text on each call, so the panel sees the current trimmed
    // path rather than the text at construction time.
    V8ProfileViewParametersPanel viewParametersPanel = new V8ProfileViewParametersPanel(project, new Getter<String>() {
      @Override
      public String get() {
        return interpreterField.getText().trim();
      }
    });
    moduleConfigurationView.setPreferredWidthToComponents();
    viewParametersPanel.initSelf();

    FormBuilder formBuilder = FormBuilder.createFormBuilder()
      .addLabeledComponent("V8 log file: ", fileField)
      .addVerticalGap(5)
      .addLabeledComponent("&Node interpreter:", interpreterField);
    viewParametersPanel.addSelfToFormBuilder(formBuilder);
    // Hidden until updateNodeVersionHint finds a version message for the interpreter.
    final JBLabel hint = new JBLabel();
    hint.setForeground(SimpleTextAttributes.ERROR_ATTRIBUTES.getFgColor());
    hint.setVisible(false);
    formBuilder.addComponent(hint);

    JPanel panel = formBuilder.getPanel();

    final DialogBuilder builder = new DialogBuilder();
    builder.setTitle("Analyze V8 Profiling Log");
    builder.setNorthPanel(panel);
    builder.setDimensionServiceKey("ReadV8LogAction.Dialog.Size");
    builder.setPreferredFocusComponent(fileField);

    // Pre-filling runs before the first OK check at the end of setup, so history values count
    // toward enabling OK.
    initFromHistoryField(interpreterField);

    final TextFieldWithHistoryWithBrowseButton tickPath = viewParametersPanel.getTickPath();
    initFromHistoryField(tickPath);

    // True only when all three paths are non-blank; for example a file "cpu.log" with an
    // interpreter of "  " gives false and keeps OK disabled.
    final Getter<Boolean> fieldsFilled = new Getter<Boolean>() {
      @Override
      public Boolean get() {
        if (StringUtil.isEmptyOrSpaces(fileField.getText())) return false;
        if (StringUtil.isEmptyOrSpaces(interpreterField.getText())) return false;
        if (StringUtil.isEmptyOrSpaces(tickPath.getText())) return false;
        return true;
      }
    };

    addListeners(fileField, builder, fieldsFilled);
    // Also re-checks on any property change of the file's text field, in addition to the key and
    // action listeners.
    fileField.getTextField().addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        builder.setOkActionEnabled(fieldsFilled.get());
      }
    });
    addListeners(interpreterField, builder, fieldsFilled);
    addListeners(tickPath, builder, fieldsFilled);
    ((TextFieldWithHistory)interpreterField.getChildComponent()).addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        builder.setOkActionEnabled(fieldsFilled.get());
        updateNodeVersionHint(interpreterField, hint);
      }
    });

    ((TextFieldWithHistory)tickPath.getChildComponent()).addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        builder.setOkActionEnabled(fieldsFilled.get());
      }
    });

    // Sets the starting OK state from the pre-filled values before any listener has fired.
    builder.setOkActionEnabled(fieldsFilled.get());

    builder.setOkOperation(new Runnable() {
      @Override
      public void run() {
        // The dialog closes first, so pressing OK with a blank field just dismisses it without
        // showing results.
        builder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        if (!fieldsFilled.get()) {
          return;
        }
        // View parameters are saved only when results are actually shown.
        viewParametersPanel.saveSelf();
        UsageTrigger.trigger("node.js.v8.profiling.read.log");
        // The tab title uses just the file name; for example "/tmp/cpu.log" gives "V8 Log:
        // cpu.log".
        File file = new File(fileField.getText());
        NodeProfilingResultsComponent.showMeInToolWindow(project,
                                                         file,
                                                         interpreterField.getText(),
                                                         tickPath.getText(),
                                                         "V8 Log: " + file.getName(),
                                                         viewParametersPanel.getGnuplotExe().getText().trim());
      }
    });

    // Shows any warning for the pre-filled interpreter before the dialog opens.
    updateNodeVersionHint(interpreterField, hint);

    // Shown modally with true as the argument; results appear only through the OK operation.
    builder.showModal(true);

  }

  /**
   * A blank path hides the hint. If the version cannot be determined, the hint keeps whatever
   * state it had. Otherwise the hint shows the message from checkNodeVersion, or is hidden when
   * that message is null.
   */
  private static void updateNodeVersionHint(TextFieldWithHistoryWithBrowseButton interpreterField, JBLabel hint) {
    String path = interpreterField.getText().trim();
    if (StringUtil.isEmptyOrSpaces(path)) {
      hint.setVisible(false);
      return;
    }
    SemVer semVer = NodeLocalVersionsManager.getInstance().tryGetVersion(path);
    if (semVer == null) {
      return;
    }
    String message = NodeProfilingSettings.checkNodeVersion(semVer);
    if (message != null) {
      hint.setText(message);
      hint.setVisible(true);
    } else {
      hint.setVisible(false);
    }
  }

  /**
   * The fake event uses this action as its source. If the history stays empty, the field keeps its
   * current text.
   */
  private void initFromHistoryField(TextFieldWithHistoryWithBrowseButton field) {
    // let the popup listeners fill the history, then preselect its first entry
    PopupMenuListener[] listeners = ((TextFieldWithHistory)field.getChildComponent()).getPopupMenuListeners();
    for (PopupMenuListener listener : listeners) {
      listener.popupMenuWillBecomeVisible(new PopupMenuEvent(this));
    }

    List<String> history = ((TextFieldWithHistory)field.getChildComponent()).getHistory();
    // Entry 0 of the history is used as the default value.
    if (!history.isEmpty()) {
      ((TextFieldWithHistory)field.getChildComponent()).setText(history.get(0));
    }
  }

  /**
   * Attaches listeners that re-evaluate fieldsFilled and set the OK button to match. They fire on
   * the field's own action listener, on Enter in a text child, and on key presses and typed keys.
   */
  private static void addListeners(ComponentWithBrowseButton field, final DialogBuilder builder, final Getter<Boolean> fieldsFilled) {
    ActionListener actionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        builder.setOkActionEnabled(fieldsFilled.get());
      }
    };
    // Only a plain JTextField child gets the Enter-key action listener; other child types rely on
    // the key listener below.
    if (field.getChildComponent() instanceof JTextField) {
      ((JTextField)field.getChildComponent()).addActionListener(actionListener);
    }
    // Registered through the wrapper's addActionListener, so its action events re-check the OK
    // state as well.
    field.addActionListener(actionListener);
    // Both keyTyped and keyPressed trigger the check, so the OK state is recomputed on each
    // keystroke as well as on action events.
    field.getChildComponent().addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        builder.setOkActionEnabled(fieldsFilled.get());
      }

      @Override
      public void keyPressed(KeyEvent e) {
        builder.setOkActionEnabled(fieldsFilled.get());
      }
    });
  }
}
