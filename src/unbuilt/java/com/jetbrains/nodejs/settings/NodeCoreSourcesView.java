/*
 * Displays the state of the Node.js core library for a project as one of four cards in a
 * CardLayout panel: version not found, version updating, library missing, and library configured.
 * As a NodeVersionListener, it switches cards when a version check starts and when it ends. When a
 * version is reported, a read action looks up the core library by its expected name, and the
 * result decides between the configured and missing cards. The missing card's button opens a setup
 * dialog and then runs the same check again. The configured card also lists other core libraries
 * still mapped to files and offers to remove those mappings.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.collect.Sets;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbModePermission;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBUI;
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
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreSourcesView implements NodeVersionListener {
  private final Project myProject;
  private final VirtualFile myRequestor;
  private final JPanel myCardPanel;
  /**
   * Identity-based set, so a card is added to the panel once no matter how Card equality might be
   * defined.
   */
  private final Set<Card> myRegisteredCards = Sets.newIdentityHashSet();

  // cards
  private final Card myVersionNotFoundCard;
  private final Card myVersionUpdatingCard;
  /**
   * The two cards below are kept as subclass types because their update methods need data about
   * the version or library before they are shown.
   */
  private final NoLibraryCard myNoLibraryCard;
  private final ConfiguredLibraryCard myConfiguredLibraryCard;

  public NodeCoreSourcesView(@NotNull Project project,
                             @Nullable VirtualFile requestor) {
    myProject = project;
    myRequestor = requestor;
    myCardPanel = new JPanel(new CardLayout());
    myCardPanel.setBorder(IdeBorderFactory.createTitledBorder(NodeJSBundle.message("settings.nodejs.core_library.title")));

    myVersionNotFoundCard = createVersionNotFoundCard();
    myVersionUpdatingCard = createVersionUpdatingCard();
    myNoLibraryCard = new NoLibraryCard();
    myConfiguredLibraryCard = new ConfiguredLibraryCard();

    // Until a listener callback arrives, the view shows the not-found card.
    show(myVersionNotFoundCard);
  }

  @NotNull
  private static Card createVersionNotFoundCard() {
    Card card = new Card() {
      @Override
      @NotNull
      protected Component createComponent() {
        JPanel panel = SwingHelper.newLeftAlignedVerticalPanel(new JLabel(NodeJSBundle.message("settings.nodejs.core_library.node_version_not_found")));
        return panel;
      }
    };
    return card;
  }

  @NotNull
  private static Card createVersionUpdatingCard() {
    Card card = new Card() {
      @NotNull
      @Override
      public Component createComponent() {
        JPanel panel = SwingHelper.newLeftAlignedVerticalPanel(new JLabel(NodeJSBundle.message("settings.nodejs.core_library.node_version_updating")));
        return panel;
      }
    };
    return card;
  }

  /**
   * Each card's component is added to the panel the first time that card is shown, so a card that
   * is never shown never builds its component.
   */
  private void show(@NotNull Card card) {
    String cardName = getCardName(card);
    if (!myRegisteredCards.contains(card)) {
      myRegisteredCards.add(card);
      myCardPanel.add(card.getComponent(), cardName);
    }
    CardLayout layout = (CardLayout)myCardPanel.getLayout();
    layout.show(myCardPanel, cardName);
    // Revalidate and repaint make the panel show a card that was added to it while the panel was
    // already visible.
    myCardPanel.revalidate();
    myCardPanel.repaint();
  }

  @NotNull
  private static String getCardName(@NotNull Card card) {
    // The name comes from the card's identity hash, so the same card always maps to the same
    // CardLayout key.
    String name = String.valueOf(System.identityHashCode(card));
    return name;
  }

  @NotNull
  public JComponent getComponent() {
    return myCardPanel;
  }

  private void showCoreLibraryExists(@NotNull String coreLibraryName) {
    myConfiguredLibraryCard.update(coreLibraryName);
    show(myConfiguredLibraryCard);
  }

  private void showCoreLibraryDoesNotExist(@NotNull final SemVer version,
                                           @NotNull final String nodeInterpreterPath) {
    myNoLibraryCard.update(version, nodeInterpreterPath);
    show(myNoLibraryCard);
  }

  @Override
  public void versionUpdateStarted() {
    show(myVersionUpdatingCard);
  }

  @Override
  public void versionUpdated(@Nullable final SemVer version, @NotNull final String nodeInterpreterPath) {
    // A null version means no Node version could be found, so there is no library name to look up.
    if (version == null) {
      show(myVersionNotFoundCard);
      return;
    }

    // A Ref carries the library name out of the read action, because the Runnable cannot assign a
    // local variable.
    final Ref<String> coreLibraryNameRef = Ref.create(null);
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
        // The expected name is derived from the version. The stored model's own name is what the
        // view shows.
        ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(NodeSettingsUtil.getCoreLibraryName(version));
        if (libraryModel != null) {
          coreLibraryNameRef.set(libraryModel.getName());
        }
      }
    });

    String coreLibraryName = coreLibraryNameRef.get();
    if (coreLibraryName != null) {
      showCoreLibraryExists(coreLibraryName);
    } else {
      showCoreLibraryDoesNotExist(version, nodeInterpreterPath);
    }
  }

  /**
   * Base class for cards that build their component lazily on first request and then reuse it.
   */
  private static abstract class Card {
    private Component myComponent;

    @NotNull
    protected abstract Component createComponent();

    @NotNull
    public final Component getComponent() {
      // createComponent runs at most once for each card. The subclass fields it sets are null
      // until then.
      if (myComponent == null) {
        myComponent = createComponent();
      }
      return myComponent;
    }
  }

  private class NoLibraryCard extends Card {
    /**
     * Stays null until update is called. Before that, the button does nothing.
     */
    private Runnable myConfigureRunnable;

    @NotNull
    @Override
    public Component createComponent() {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(15), 0));
      JLabel label = new JLabel(NodeJSBundle.message("settings.nodejs.core_library.does_not_exists"));
      panel.add(label);

      JButton setupButton = new JButton("Configure...");
      setupButton.setMnemonic('C');
      setupButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (myConfigureRunnable != null) {
            myConfigureRunnable.run();
          }
        }
      });
      panel.add(setupButton);

      panel.setBorder(BorderFactory.createEmptyBorder(0, JBUI.scale(5), 0, 0));

      return panel;
    }

    public void update(@NotNull final SemVer version, @NotNull final String nodeInterpreterPath) {
      // The runnable captures the most recent version and interpreter path, so the button always
      // acts on the last reported state.
      myConfigureRunnable = new Runnable() {
        @Override
        public void run() {
          SetupNodeCoreSourcesDialog dialog = new SetupNodeCoreSourcesDialog(myProject, version, nodeInterpreterPath, myRequestor);
          dialog.show();

          // After the dialog closes, the check runs again so the view switches to the configured
          // card if setup created the library.
          versionUpdated(version, nodeInterpreterPath);
        }
      };
    }
  }

  private class ConfiguredLibraryCard extends Card {
    /**
     * Both fields are set only in createComponent, which is why update forces that method to run
     * first.
     */
    private JLabel myLabel;
    private JPanel myNeedlessCoreLibrariesPanel;

    @NotNull
    @Override
    public Component createComponent() {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(5), JBUI.scale(5)));

      myLabel = new JLabel();
      panel.add(myLabel);

      HyperlinkLabel hyperlink = new HyperlinkLabel("Edit usage scope");
      hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        protected void hyperlinkActivated(HyperlinkEvent e) {
          final JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
          JSLibraryMappings mappings = JSLibraryMappings.getInstance(myProject);

          // The scripting-contexts settings open first. Changes made there are committed only
          // after that call returns.
          ShowSettingsUtil.getInstance()
              .editConfigurable(myProject, new ScriptingContextsConfigurable(myProject, mappings));

          // The commit runs as a write action and is allowed to start dumb mode in the background,
          // because changing library mappings can trigger reindexing.
          DumbService.allowStartingDumbModeInside(DumbModePermission.MAY_START_BACKGROUND, new Runnable() {
            @Override
            public void run() {
              ApplicationManager.getApplication().runWriteAction(new Runnable() {
                @Override
                public void run() {
                  libraryManager.commitChanges();
                }
              });
            }
          });
        }
      });

      panel.add(hyperlink);

      myNeedlessCoreLibrariesPanel = new JPanel(new BorderLayout());

      JPanel panel1 = SwingHelper.newLeftAlignedVerticalPanel(panel, myNeedlessCoreLibrariesPanel);
      return panel1;
    }

    public void update(@NotNull String coreLibraryName) {
      // Builds the component if it does not exist yet, so myLabel and the needless-libraries panel
      // are not null below.
      getComponent();

      myLabel.setText(NodeJSBundle.message("settings.nodejs.core_library.exists", coreLibraryName));
      // A warning from an earlier update is cleared, so an empty result leaves the panel blank.
      myNeedlessCoreLibrariesPanel.removeAll();
      // A new manager is built on each update. It excludes the current core library and snapshots
      // the others that still have mappings.
      final NeedlessLibraryDependencyManager needlessLibraryDependencyManager = new NeedlessLibraryDependencyManager(myProject, coreLibraryName);

      List<String> needlessLibraryNames = needlessLibraryDependencyManager.getNeedlessLibraryNames();
      // With exactly one library the message names it. With two or more it uses a general phrase.
      if (!needlessLibraryNames.isEmpty()) {
        String message;
        if (needlessLibraryNames.size() == 1) {
          message = "Found unused dependency on " + needlessLibraryNames.get(0) + ".";
        }
        else {
          message = "Found unused dependencies on Node.js core libraries.";
        }

        JLabel title = new JLabel(message);
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, JBUI.scale(6), 0));

        String dependenciesStr = needlessLibraryNames.size() == 1 ? "dependency" : "dependencies";
        JButton fixButton = new JButton("Remove unused " + dependenciesStr);
        fixButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Removal acts on the names snapshotted when this card was last updated.
            needlessLibraryDependencyManager.removeNeedlessUsageScope();

            // The warning is cleared later on the UI thread. ModalityState.any lets this run even
            // while a modal dialog, such as settings, is open.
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
                                                    Box.createHorizontalStrut(JBUI.scale(10)),
                                                    content);
        res.setBorder(BorderFactory.createEmptyBorder(JBUI.scale(20), 0, 0, 0));

        // The warning row goes in the center of the BorderLayout holder, which has nothing else in
        // it after the removeAll above.
        myNeedlessCoreLibrariesPanel.add(res, BorderLayout.CENTER);
      }
    }
  }
}
