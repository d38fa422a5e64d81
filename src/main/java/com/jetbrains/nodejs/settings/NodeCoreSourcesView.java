/*
 * Shows the state of the Node.js core-modules library in a titled panel whose CardLayout switches
 * between four cards: version not found, version updating, library exists, and library missing.
 * Node version events drive it. versionUpdatingStarted shows the waiting card. versionUpdated
 * looks up the core library by its version-derived name under a read action and then picks a card.
 * Every card except the not-found one is built the first time it is needed and reused afterwards,
 * with its text and handlers refreshed on each call. The missing-library card opens a setup dialog
 * and then re-runs versionUpdated, so the view reflects whatever the dialog configured.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.collect.ImmutableList;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ui.ScriptingContextsConfigurable;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.settings.coreModules.SetupNodeCoreSourcesDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreSourcesView implements NodeVersionListener {

  /**
   * These are CardLayout keys; a card must be added to myCardPanel under its key before showCard
   * can switch to it.
   */
  private static final String CARD_NODE_VERSION_NOT_FOUND = "node_version_not_found";
  private static final String CARD_NODE_VERSION_UPDATING = "updating_node_version";
  private static final String CARD_CORE_LIBRARY_DOES_NOT_EXIST = "core_library_does_not_exist";
  private static final String CARD_CORE_LIBRARY_EXISTS = "core_library_exists";

  private final Project myProject;
  private final VirtualFile myRequestor;
  private final JPanel myCardPanel;
  /**
   * These components stay null until their show method first runs, and that null check is what
   * keeps each card from being added to the panel twice.
   */
  private JLabel myWaitingCard;
  private JLabel myCoreLibraryExistsLabel;
  private JPanel myNeedlessCoreLibrariesPanel;
  private JLabel myCoreLibraryDoesNotExistLabel;
  /**
   * Replaced on every showCoreLibraryDoesNotExist call, so the single Configure button, created
   * once, acts on the latest version and interpreter path.
   */
  private ActionListener myCoreLibraryDoesNotExistSetupActionListener;

  public NodeCoreSourcesView(@NotNull Project project, @Nullable VirtualFile requestor) {
    myProject = project;
    myRequestor = requestor;

    myCardPanel = new JPanel(new CardLayout());
    myCardPanel.setBorder(IdeBorderFactory.createTitledBorder(NodeJSBundle.message("settings.nodejs.core_library.title")));

    JLabel versionNotFoundLabel = new JLabel(NodeJSBundle.message("settings.nodejs.core_library.node_version_not_found"));
    myCardPanel.add(SwingHelper.newLeftAlignedVerticalPanel(versionNotFoundLabel), CARD_NODE_VERSION_NOT_FOUND);

    // Only the not-found card is built up front, so it is what shows until the first version event
    // arrives.
    showNodeVersionNotFoundCard();
  }

  private void showCard(@NotNull String cardName) {
    CardLayout layout = (CardLayout)myCardPanel.getLayout();
    layout.show(myCardPanel, cardName);
    // Revalidate and repaint because a card may just have been added or relabeled.
    myCardPanel.revalidate();
    myCardPanel.repaint();
  }

  private void showNodeVersionNotFoundCard() {
    showCard(CARD_NODE_VERSION_NOT_FOUND);
  }

  private void showNodeVersionUpdatingCard() {
    if (myWaitingCard == null) {
      myWaitingCard = new JLabel(NodeJSBundle.message("settings.nodejs.core_library.node_version_updating"));
      myCardPanel.add(SwingHelper.newLeftAlignedVerticalPanel(myWaitingCard), CARD_NODE_VERSION_UPDATING);
    }
    showCard(CARD_NODE_VERSION_UPDATING);
  }

  @NotNull
  public Component getComponent() {
    return myCardPanel;
  }

  private void showCoreLibraryExists(@NotNull String coreLibraryName) {
    if (myCoreLibraryExistsLabel == null) {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));

      myCoreLibraryExistsLabel = new JLabel();
      panel.add(myCoreLibraryExistsLabel);

      // Opens the scripting-context (usage scope) settings modally, then commits library manager
      // changes under a write-action lock that finish() releases.
      HyperlinkLabel hyperlink = new HyperlinkLabel("Edit usage scope");
      hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        protected void hyperlinkActivated(HyperlinkEvent e) {
          JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
          JSLibraryMappings mappings = JSLibraryMappings.getInstance(myProject);
          ShowSettingsUtil.getInstance()
            .editConfigurable(myProject, new ScriptingContextsConfigurable(myProject, mappings));
          AccessToken writeToken =
            ApplicationManager.getApplication().acquireWriteActionLock(getClass());
          libraryManager.commitChanges();
          writeToken.finish();
        }
      });
     panel.add(hyperlink);

      myNeedlessCoreLibrariesPanel = new JPanel(new BorderLayout());

      JPanel root = SwingHelper.newLeftAlignedVerticalPanel(panel, myNeedlessCoreLibrariesPanel);

      myCardPanel.add(root, CARD_CORE_LIBRARY_EXISTS);
    }
    String text = NodeJSBundle.message("settings.nodejs.core_library.exists", coreLibraryName);
    myCoreLibraryExistsLabel.setText(text);

    // The panel is reused, so old warnings are cleared and the needless-dependency list is
    // recomputed for the current core library.
    myNeedlessCoreLibrariesPanel.removeAll();
    final NeedlessLibraryDependencyManager needlessLibraryDependencyManager =
      new NeedlessLibraryDependencyManager(myProject, coreLibraryName);
    ImmutableList<String> needlessLibraryNames = needlessLibraryDependencyManager.getNeedlessLibraryNames();
    if (!needlessLibraryNames.isEmpty()) {
      String message;
      // Example: one needless name X gives "Found unused dependency on X." and a "Remove unused
      // dependency" button; two or more names give the generic message and "dependencies".
      if (needlessLibraryNames.size() == 1) {
        message = "Found unused dependency on " + needlessLibraryNames.get(0) + ".";
      }
      else {
        message = "Found unused dependencies on Node.js core libraries.";
      }
      JLabel title = new JLabel(message);
      title.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
      String dependenciesStr = needlessLibraryNames.size() == 1 ? "dependency" : "dependencies";
      JButton fixButton = new JButton("Remove unused " + dependenciesStr);
      fixButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // After removing the scopes, the warning is cleared later on the event thread;
          // ModalityState.any() lets this run even while a modal dialog such as the settings
          // dialog is open.
          needlessLibraryDependencyManager.removeNeedlessUsageScope();
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              myNeedlessCoreLibrariesPanel.removeAll();
              myNeedlessCoreLibrariesPanel.revalidate();
              myNeedlessCoreLibrariesPanel.repaint();
            }
          }, ModalityState.any());
        }
      });

      JPanel content = SwingHelper.newLeftAlignedVerticalPanel(title, fixButton);

      JPanel res = SwingHelper.newHorizontalPanel(0f,
                                                  new JLabel(UIUtil.getBalloonWarningIcon()),
                                                  Box.createHorizontalStrut(10),
                                                  content);
      res.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
      myNeedlessCoreLibrariesPanel.add(res, BorderLayout.CENTER);
    }

    showCard(CARD_CORE_LIBRARY_EXISTS);
  }

  private void showCoreLibraryDoesNotExist(@NotNull final String version, @NotNull final String nodeInterpreterPath) {
    if (myCoreLibraryDoesNotExistLabel == null) {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 5));

      // The label carries the warning icon; its text is set on each call with a leading space that
      // separates it from the icon.
      myCoreLibraryDoesNotExistLabel = new JLabel(UIUtil.getBalloonWarningIcon());
      panel.add(myCoreLibraryDoesNotExistLabel);

      JButton setupButton = new JButton("Configure...");
      setupButton.setMnemonic('C');
      // Delegates to the field rather than capturing version and path, because this button is
      // built once while its target changes with each call.
      setupButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (myCoreLibraryDoesNotExistSetupActionListener != null) {
            myCoreLibraryDoesNotExistSetupActionListener.actionPerformed(e);
          }
        }
      });
      panel.add(setupButton);

      myCardPanel.add(panel, CARD_CORE_LIBRARY_DOES_NOT_EXIST);
    }

    String text = NodeJSBundle.message("settings.nodejs.core_library.does_not_exists");
    myCoreLibraryDoesNotExistLabel.setText(" " + text);

    myCoreLibraryDoesNotExistSetupActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        SetupNodeCoreSourcesDialog dialog =
          new SetupNodeCoreSourcesDialog(myProject, version, nodeInterpreterPath, myRequestor);
        dialog.show();

        // Runs after the dialog closes, whatever its outcome, so the card switches to "exists" if
        // the library is now configured.
        versionUpdated(version, nodeInterpreterPath);
      }
    };

    showCard(CARD_CORE_LIBRARY_DOES_NOT_EXIST);
  }

  @Override
  public void versionUpdatingStarted() {
    showNodeVersionUpdatingCard();
  }

  @Override
  public void versionUpdated(@Nullable final String version, @NotNull String nodeInterpreterPath) {
    // Without a version there is nothing to look up, because the library name is derived from the
    // version.
    if (version == null) {
      showNodeVersionNotFoundCard();
    }
    else {
      // The Ref carries the name out of the read action's Runnable; the library lookup runs inside
      // a read action.
      final Ref<String> coreLibraryNameRef = Ref.create(null);
      ApplicationManager.getApplication().runReadAction(new Runnable() {
        @Override
        public void run() {
          JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
          // Example: version "4.2.1" looks up "Node.js v4.2.1 Core Modules"; the displayed name is
          // the one the found library model reports.
          ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(NodeSettingsUtil.getCoreLibraryName(version));
          if (libraryModel != null) {
            coreLibraryNameRef.set(libraryModel.getName());
          }
        }
      });
      String coreLibraryName = coreLibraryNameRef.get();

      if (coreLibraryName != null) {
        showCoreLibraryExists(coreLibraryName);
      }
      else {
        showCoreLibraryDoesNotExist(version, nodeInterpreterPath);
      }
    }
  }
}
