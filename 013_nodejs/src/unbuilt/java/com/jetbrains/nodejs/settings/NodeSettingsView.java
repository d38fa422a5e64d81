/*
 * Builds the Node.js settings form and keeps its parts in step. The form has an interpreter path
 * field with history and a browse button, a small version line, a core-sources section, and, for
 * non-default projects only, a packages section that fills the remaining height. The version view
 * acts as the hub: the core-sources and packages views subscribe to it as listeners. A document
 * listener on the path field asks the version view to re-read the interpreter version
 * asynchronously whenever the text really changes. setSettings pushes a stored path into the
 * field, and getSettings reads the field back into a NodeSettings.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.UiNotifyConnector;
import com.jetbrains.nodejs.packages.NodePackagesView;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsView {
  /**
   * When true, setSettings also widens the path field and resizes the enclosing dialog once the
   * form is first shown.
   */
  private final boolean myOneClickConfiguration;
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterPath;
  private final NodeVersionView myNodeVersionView;
  private final JComponent myComponent;

  public NodeSettingsView(@NotNull Project project, @Nullable VirtualFile requestor, boolean oneClickConfiguration) {
    myOneClickConfiguration = oneClickConfiguration;
    myNodeInterpreterPath = NodeUIUtil.createNodeInterpreterTextField(project);
    // The "Version:" label and the version value share this small font, so they read as one
    // secondary line under the path field.
    Font versionFont = UIUtil.getLabelFont(UIUtil.FontSize.SMALL);
    myNodeVersionView = new NodeVersionView(versionFont);

    FormBuilder formBuilder = FormBuilder.createFormBuilder().setAlignLabelOnRight(true);
    formBuilder.addLabeledComponent("Node interpreter:", myNodeInterpreterPath);
    JLabel versionLabel = new JLabel("Version:");
    versionLabel.setFont(versionFont);
    formBuilder.addLabeledComponent(versionLabel, myNodeVersionView.getLabel());

    NodeCoreSourcesView nodeCoreSourcesView = new NodeCoreSourcesView(project, requestor);
    // Core sources follow the interpreter version through this subscription and receive each
    // version the version view reports.
    myNodeVersionView.addListener(nodeCoreSourcesView);
    // The top inset goes through JBUI.scale so the gap stays proportional on HiDPI screens.
    formBuilder.addComponent(nodeCoreSourcesView.getComponent(), JBUI.scale(5));

    JComponent bottomComponent;
    // A default (template) project gets an empty panel in the fill-vertically slot instead of the
    // packages view, so the layout keeps the same shape.
    if (!project.isDefault()) {
      NodePackagesView nodePackagesView = new NodePackagesView(project, oneClickConfiguration);
      myNodeVersionView.addListener(nodePackagesView);
      bottomComponent = nodePackagesView.getComponent();
    }
    else {
      bottomComponent = new JPanel();
    }
    formBuilder.addComponentFillVertically(bottomComponent, 0);
    myComponent = formBuilder.getPanel();
    // This runs after the form is built, so whatever text the field holds now becomes the baseline
    // the listener compares against.
    listenForNodeInterpreterPathUpdate();
  }

  private void listenForNodeInterpreterPathUpdate() {
    final JTextField textField = myNodeInterpreterPath.getChildComponent().getTextEditor();

    // The Ref holds the last path passed to the version view. A null text is turned into "" so
    // that equals below never sees null.
    final Ref<String> prevInterpreterPathRef = Ref.create(StringUtil.notNullize(textField.getText()));
    textField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        String interpreterPath = StringUtil.notNullize(textField.getText());
        String prevInterpreterPath = prevInterpreterPathRef.get();
        // Document events can fire without a net text change, so only a real difference starts a
        // version lookup and updates the baseline.
        if (!prevInterpreterPath.equals(interpreterPath)) {
          myNodeVersionView.asyncUpdateInterpreterVersion(interpreterPath);
          prevInterpreterPathRef.set(interpreterPath);
        }
      }
    });
  }

  public void setSettings(@NotNull NodeSettings settings) {
    String interpreterPath = settings.getInterpreterPath();
    myNodeInterpreterPath.setTextAndAddToHistory(interpreterPath);

    if (myOneClickConfiguration) {
      // Sizing waits until first display, because text-fitted widths and the owning DialogWrapper
      // are only available once the panel is in a shown hierarchy; outside a dialog findInstance
      // yields null and only the field is widened.
      UiNotifyConnector.doWhenFirstShown(myComponent, new Runnable() {
        @Override
        public void run() {
          SwingHelper.setPreferredWidthToFitText(myNodeInterpreterPath);
          DialogWrapper dialogWrapper = DialogWrapper.findInstance(myComponent);
          if (dialogWrapper != null) {
            SwingHelper.adjustDialogSizeToFitPreferredSize(dialogWrapper);
          }
        }
        });
    }
  }

  @NotNull
  public NodeSettings getSettings() {
    // An empty or null field becomes "", so the result compares by equals with what
    // NodeSettingsUtil.getSettings builds.
    String interpreterPath = StringUtil.notNullize(myNodeInterpreterPath.getText());
    return new NodeSettings(interpreterPath);
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }
}
