/*
 * Builds the Node.js settings panel: an interpreter path field with history and browse button, a
 * version line, a core sources view and a packages view, stacked vertically. The version view is
 * the hub. The core sources and packages views register as its listeners, and every real edit of
 * the path text asks it to look up that interpreter's version again. setSettings loads a
 * NodeSettings into the field on the event dispatch thread. getSettings builds a new NodeSettings
 * from the current field text and the packages view's sub-module indexing flag.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.SwingHelper;
import com.jetbrains.nodejs.packages.NodePackagesView;
import com.jetbrains.nodejs.util.ui.UIHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsView {
  /**
   * When true, setSettings also widens the path field to fit its text and resizes the enclosing
   * dialog; the same flag is handed to the packages view.
   */
  private final boolean myOneClickConfiguration;
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterPath;
  private final NodeVersionView myNodeVersionView;
  private final NodePackagesView myNodePackagesView;
  private final JComponent myComponent;

  public NodeSettingsView(@NotNull Project project, @Nullable VirtualFile requestor, boolean oneClickConfiguration) {
    myOneClickConfiguration = oneClickConfiguration;

    myNodeInterpreterPath = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeVersionView = new NodeVersionView();

    JPanel interpreterPanel = UIHelper.createTitledLinePanel(ContainerUtil.newArrayList(
      Pair.create("Node interpreter:", myNodeInterpreterPath),
      Pair.create("Version:", myNodeVersionView.getComponent())),
                                                             5 /* spaceBetweenLines */,
                                                             4 /* spaceBetweenTitleAndField */);

    NodeCoreSourcesView nodeCoreSourcesView = new NodeCoreSourcesView(project, requestor);
    // Registered before any path edit can happen, so the core sources view sees every version
    // lookup from the first one on.
    myNodeVersionView.addListener(nodeCoreSourcesView);

    JPanel vertical = new JPanel(new GridBagLayout());

    // Rows 0 and 1 get vertical weight 0, while the packages view in row 2 gets weight 1 with BOTH
    // fill, so it takes all extra height when the dialog grows.
    vertical.add(interpreterPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                                           GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    vertical.add(nodeCoreSourcesView.getComponent(), new GridBagConstraints(0, 1, 1, 1, 1, 0,
                                                                  GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    myNodePackagesView = new NodePackagesView(project, oneClickConfiguration);
    myNodeVersionView.addListener(myNodePackagesView);
    vertical.add(myNodePackagesView.getComponent(), new GridBagConstraints(0, 2, 1, 1, 1, 1,
                                                                 GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    myComponent = vertical;

    // Called last, after both listeners are registered on the version view, so no path change can
    // start a lookup that they would miss.
    listenForNodeInterpreterPathUpdate();
  }

  private void listenForNodeInterpreterPathUpdate() {
    final JTextField textField = myNodeInterpreterPath.getChildComponent().getTextEditor();
    // Holds the last path a lookup was started for, seeded with the initial text; null text is
    // normalised to "" so equals never meets null.
    final Ref<String> prevInterpreterPathRef = Ref.create(StringUtil.notNullize(textField.getText()));

    textField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        String interpreterPath = StringUtil.notNullize(textField.getText());
        String prevInterpreterPath = prevInterpreterPathRef.get();
        // Only a real change of text starts a lookup; document events that leave the text as it
        // was are ignored.
        if (!prevInterpreterPath.equals(interpreterPath)) {
          myNodeVersionView.asyncUpdateInterpreterVersion(interpreterPath);
          prevInterpreterPathRef.set(interpreterPath);
        }
      }
    });
  }

  /**
   * Runs later on the event dispatch thread with ModalityState.any(), so it still runs while a
   * modal dialog is open. Setting the text fires the document listener, which starts a version
   * lookup if the path differs from the last one.
   */
  public void setSettings(@NotNull final NodeSettings settings) {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        final String interpreterPath = settings.getInterpreterPath();

        TextFieldWithHistory textFieldWithHistory = myNodeInterpreterPath.getChildComponent();
        textFieldWithHistory.setText(interpreterPath);
        // Also stores the loaded path in the field's history drop-down.
        textFieldWithHistory.addCurrentTextToHistory();

        myNodePackagesView.setIndexSubModules(settings.indexSubModules());

        if (myOneClickConfiguration) {
          // Resize the dialog so that the whole interpreter path fits.
          SwingHelper.setPreferredWidthToFitText(myNodeInterpreterPath);
          DialogWrapper dialogWrapper = DialogWrapper.findInstance(myNodeInterpreterPath);
          if (dialogWrapper != null) {
            SwingHelper.adjustDialogSizeToFitPreferredSize(dialogWrapper);
          }
        }
      }
    }, ModalityState.any());
  }

  @NotNull
  public NodeSettings getSettings() {
    // A null field text becomes "", so the returned settings never carry a null path.
    String interpreterPath = StringUtil.notNullize(myNodeInterpreterPath.getText());
    NodeSettings settings = new NodeSettings(interpreterPath, myNodePackagesView.getIndexSubModulesValue());
    return settings;
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }
}
