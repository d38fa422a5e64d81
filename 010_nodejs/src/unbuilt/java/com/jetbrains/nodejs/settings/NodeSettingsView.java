/*
 * Builds a settings form for picking a Node interpreter, showing its version and core sources and,
 * for non-default projects, a packages panel that swaps between a local view and a "Not
 * implemented yet" placeholder for remote interpreters. The core sources and packages views are
 * registered as listeners on the version view. Edits to the interpreter field are handled later on
 * the event thread, and only a path that differs from the last one handled starts an asynchronous
 * version refresh and a card switch. setSettings loads a path into the field and picks the card,
 * and getSettings reads the field back.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeLocalVersionsManager;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.nodejs.packages.NodePackagesView;

import java.awt.CardLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsView {

  /**
   * LOCAL and REMOTE are the CardLayout keys that updateCard uses to choose which panel is shown.
   */
  @NonNls
  public static final String LOCAL = "Local";
  @NonNls
  public static final String REMOTE = "Remote";
  private final boolean myOneClickConfiguration;
  private final ReadonlyFieldWithHistoryWithBrowseButton myNodeInterpreterPath;
  private final NodeVersionView myNodeVersionView;
  private final JComponent myComponent;
  /**
   * Stays null for the default project, and updateCard checks for that before switching cards.
   */
  private JPanel myWrapperPanel;
  /**
   * Starts null, so the first path seen by the change handler, even an empty one, counts as new.
   */
  private String myCurrentInterpreterPath;

  public NodeSettingsView(@NotNull final Project project, @Nullable VirtualFile requestor, boolean oneClickConfiguration) {
    myOneClickConfiguration = oneClickConfiguration;
    myNodeInterpreterPath = NodeUIUtil.createNodeInterpreterTextField(project, false);
    Font versionFont = UIUtil.getLabelFont(UIUtil.FontSize.SMALL);
    myNodeVersionView = new NodeVersionView(project, versionFont);
    FormBuilder formBuilder = FormBuilder.createFormBuilder().setAlignLabelOnRight(true);
    formBuilder.addLabeledComponent("Node interpreter:", myNodeInterpreterPath.getComponent());
    JLabel versionLabel = new JLabel("Version:");
    versionLabel.setFont(versionFont);
    formBuilder.addLabeledComponent(versionLabel, myNodeVersionView.getLabel());
    NodeCoreSourcesView nodeCoreSourcesView = new NodeCoreSourcesView(project, requestor);
    myNodeVersionView.addListener(nodeCoreSourcesView);
    formBuilder.addComponent(nodeCoreSourcesView.getComponent(), JBUI.scale(5));
    JComponent bottomComponent;
    // The default project gets an empty panel and no packages view, so it never has cards to
    // switch.
    if (!project.isDefault()) {
      NodePackagesView nodePackagesView = new NodePackagesView(project, oneClickConfiguration);
      myNodeVersionView.addListener(nodePackagesView);
      myWrapperPanel = new JPanel(new CardLayout());
      myWrapperPanel.add(nodePackagesView.getComponent(), LOCAL);
      myWrapperPanel.add(NodeUIUtil.wrapInCenteredPanel("Not implemented yet"), REMOTE);
      ((CardLayout)myWrapperPanel.getLayout()).show(myWrapperPanel, LOCAL);
      bottomComponent = myWrapperPanel;
    } else {
      bottomComponent = new JPanel();
    }
    // Lets the packages area fill whatever vertical space is left in the form.
    formBuilder.addComponentFillVertically(bottomComponent, 0);
    myComponent = formBuilder.getPanel();
    // The listener is attached last, so the handler only runs once every field it uses is set.
    listenForNodeInterpreterPathUpdate();
  }

  private void listenForNodeInterpreterPathUpdate() {
    myNodeInterpreterPath.addListener(
      new Runnable() {
        @Override
        public void run() {
          handleNodeInterpreterPathChange();
        }
      });
  }

  private void handleNodeInterpreterPathChange() {
    // Running with ModalityState.any() lets the update happen even while a modal dialog is open.
    ApplicationManager.getApplication().invokeLater(
      new Runnable() {
        @Override
        public void run() {
          // A null field value becomes "", so a cleared field is compared and passed on as an
          // empty string.
          String interpreterPath = StringUtil.notNullize(myNodeInterpreterPath.get());
          // Repeated notifications for the same path are ignored, so no extra version lookups run.
          if (!interpreterPath.equals(myCurrentInterpreterPath)) {
            myNodeVersionView.asyncUpdateInterpreterVersion(interpreterPath);
            myCurrentInterpreterPath = interpreterPath;
            updateCard(interpreterPath);
          }
        }
      }, ModalityState.any());
  }

  public void setSettings(@NotNull NodeSettings settings) {
    String interpreterPath = settings.getInterpreterPath();
    myNodeInterpreterPath.set(interpreterPath);
    // Only in one-click mode is the field resized to fit its text.
    if (myOneClickConfiguration) {
      myNodeInterpreterPath.setPreferredWidthToFitText();
    }
    updateCard(interpreterPath);
  }

  private void updateCard(String interpreterPath) {
    // Does nothing when there are no cards, as in the default project.
    if (myWrapperPanel == null) return;
    if (NodeLocalVersionsManager.isRemote(interpreterPath)) {
      ((CardLayout)myWrapperPanel.getLayout()).show(myWrapperPanel, REMOTE);
    } else {
      ((CardLayout)myWrapperPanel.getLayout()).show(myWrapperPanel, LOCAL);
    }
  }

  @NotNull
  public NodeSettings getSettings() {
    // A null field value is turned into "", so the returned settings never hold a null path.
    String interpreterPath = StringUtil.notNullize(myNodeInterpreterPath.get());
    return new NodeSettings(interpreterPath);
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }
}
