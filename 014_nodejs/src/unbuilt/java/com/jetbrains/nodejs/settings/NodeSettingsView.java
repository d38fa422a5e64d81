/*
 * Builds a Node.js settings form with an interpreter chooser, a core-sources view and, outside the
 * default project, a card panel holding a packages view. Changing the interpreter in the field
 * notifies every registered version listener. The version comes either at once from a cached value
 * or from an asynchronous fetch whose result is posted back to the UI thread. The card panel
 * switches between the packages view and a placeholder depending on whether the interpreter is
 * remote, and setInterpreter drives the same card switch when the interpreter is set from outside.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.jetbrains.nodejs.packages.NodePackagesView;

import java.awt.CardLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsView {
  @NonNls private static final String LOCAL = "Local";
  @NonNls private static final String REMOTE = "Remote";
  
  private final boolean myOneClickConfiguration;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final JComponent myComponent;
  private JPanel myWrapperPanel;
  /**
   * The fire methods iterate over this list; being copy-on-write, it lets listeners be added
   * without disturbing an iteration in progress.
   */
  private final List<NodeVersionListener> myVersionListeners = ContainerUtil.createLockFreeCopyOnWriteList();

  public NodeSettingsView(final @NotNull Project project, final @Nullable VirtualFile requestor, final boolean oneClickConfiguration) {
    myOneClickConfiguration = oneClickConfiguration;
    // Anonymous subclass that marks this field as the default project interpreter field.
    myNodeInterpreterField = new NodeJsInterpreterField(project, false) {
      public boolean isDefaultProjectInterpreterField() {
        return true;
      }
    };

    FormBuilder formBuilder = FormBuilder.createFormBuilder().setAlignLabelOnRight(true);
    formBuilder.addLabeledComponent("Node interpreter:", myNodeInterpreterField);
    final NodeCoreSourcesView nodeCoreSourcesView = new NodeCoreSourcesView(project, requestor);
    formBuilder.addComponent(nodeCoreSourcesView.getComponent(), JBUI.scale(5));
    // The core-sources view always listens for version changes, while the packages view is added
    // only for a non-default project.
    myVersionListeners.add(nodeCoreSourcesView);
    final JComponent bottomComponent;
    
    if (!project.isDefault()) {
      final NodePackagesView nodePackagesView = new NodePackagesView(project, oneClickConfiguration);
      myVersionListeners.add(nodePackagesView);
      // For the default project myWrapperPanel stays null, which updateCard checks before touching
      // the layout.
      myWrapperPanel = new JPanel(new CardLayout());
      myWrapperPanel.add(nodePackagesView.getComponent(), LOCAL);
      myWrapperPanel.add(NodeUIUtil.wrapInCenteredPanel("Not implemented yet"), REMOTE);
      ((CardLayout)myWrapperPanel.getLayout()).show(myWrapperPanel, LOCAL);
      bottomComponent = myWrapperPanel;
    } else {
      // An empty panel still fills the vertical slot at the bottom of the form.
      bottomComponent = new JPanel();
    }
    
    formBuilder.addComponentFillVertically(bottomComponent, 0);
    myComponent = formBuilder.getPanel();
    // The listener is registered only after both version listeners are in the list, so every
    // change event reaches them.
    listenForNodeInterpreterPathUpdate();
  }

  private void listenForNodeInterpreterPathUpdate() {
    myNodeInterpreterField.addChangeListener(this::handleNodeInterpreterChange);
  }

  private void handleNodeInterpreterChange(@Nullable NodeJsInterpreter newInterpreter) {
    if (newInterpreter == null) {
      // With no interpreter, listeners get a null version and an empty path.
      fireVersionUpdated(null, "");
    }
    else {
      // A non-null Ref means the version was already looked up, though its content may still be
      // null. A null Ref means the version must be fetched.
      final Ref<SemVer> versionRef = newInterpreter.getCachedVersion();
      if (versionRef != null) {
        fireVersionUpdated(versionRef.get(), newInterpreter.getOldPath());
      }
      else {
        // Listeners are told a lookup has begun before the asynchronous result arrives.
        fireUpdateStarted();
        // Captured so the invokeLater below can run in the current modal context, such as an open
        // settings dialog.
        final ModalityState modalityState = ModalityState.current();
        // The fetch callback posts listener notification to the event dispatch thread.
        newInterpreter.fetchVersion((version) -> ApplicationManager.getApplication().invokeLater(
          () -> fireVersionUpdated(version, newInterpreter.getOldPath()),
          modalityState));
      }

      updateCard(newInterpreter);
    }
    updateCard(newInterpreter);
  }

  private void fireUpdateStarted() {
    for (NodeVersionListener versionListener : myVersionListeners) {
      versionListener.versionUpdateStarted();
    }
  }

  private void fireVersionUpdated(@Nullable SemVer version, @NotNull String nodeInterpreterPath) {
    for (NodeVersionListener versionListener : myVersionListeners) {
      versionListener.versionUpdated(version, nodeInterpreterPath);
    }
  }

  public void setInterpreter(@Nullable NodeJsInterpreter interpreter) {
    myNodeInterpreterField.setInterpreter(interpreter);
    if (myOneClickConfiguration) {
      // In one-click mode the field is sized to fit its text.
      myNodeInterpreterField.setPreferredWidthToFitText();
    }
    updateCard(interpreter);
  }

  private void updateCard(@Nullable NodeJsInterpreter interpreter) {
    if (myWrapperPanel == null) {
      return; // no card panel is created for the default project
    }
    CardLayout layout = (CardLayout)myWrapperPanel.getLayout();
    // A remote interpreter shows the "Not implemented yet" placeholder, and any other interpreter,
    // including null, shows the packages view.
    if (interpreter instanceof NodeJsRemoteInterpreter) {
        layout.show(myWrapperPanel, REMOTE);
      }
      else {
        layout.show(myWrapperPanel, LOCAL);
      }
  }

  @Nullable
  public NodeJsInterpreter getInterpreter() {
    return myNodeInterpreterField.getInterpreter();
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }
}
