/*
 * Shows a Node.js interpreter's version as a two-card panel: a spinner with "Getting..." while a
 * lookup runs, and a label with the version or a red "not found". asyncUpdateInterpreterVersion
 * switches to the spinner and tells listeners a lookup has started. It then either answers at once
 * for a path that is not a file, or runs the interpreter with "-v" on a pooled thread. setVersion
 * posts the result back to the event dispatch thread. Listener registration and all notifications
 * are asserted to run on that thread.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.SwingHelper;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeVersionView {
  private static final Logger LOG = Logger.getInstance(NodeVersionView.class);
  private static final String VERSION_GETTING = "VERSION_GETTING";
  private static final String VERSION_RESULT = "VERSION_RESULT";
  private static final String NO_INSTALLATION_FOUND = "not found";

  /**
   * Copy-on-write, so the fire loops iterate over a snapshot even if a listener is added
   * meanwhile.
   */
  private final List<NodeVersionListener> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  private final JPanel myCardPanel;
  private final JLabel myLabel = new JLabel();
  /**
   * Captured before any red is applied, so a found version can restore the original label colour
   * after a "not found".
   */
  private final Color myDefaultLabelColor = myLabel.getForeground();

  NodeVersionView() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    myCardPanel = new JPanel(new CardLayout());
    myCardPanel.setBackground(JBColor.RED);

    JPanel gettingVersionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    AsyncProcessIcon gettingVersionIcon = new AsyncProcessIcon("Getting Node.js version");
    gettingVersionPanel.add(gettingVersionIcon);
    gettingVersionPanel.add(new JLabel("Getting..."));
    myCardPanel.add(gettingVersionPanel, VERSION_GETTING);

    myCardPanel.add(SwingHelper.wrapWithHorizontalStretch(myLabel), VERSION_RESULT);
    // No listener can be registered yet inside the constructor, so this only sets the initial
    // label text.
    setVersion(null, "");  // no installation found by default
  }

  @NotNull
  public Component getComponent() {
    return myCardPanel;
  }

  /**
   * @param version is supposed to be checked by calling getNodeInterpreterVersion() for interpreterPath
   * @param interpreterPath supposed to be the exactly same value passed to getNodeInterpreterVersion() to check
   * the version.
   */
  private void setVersion(@Nullable String version, @NotNull String interpreterPath) {
    if (version == null) {
      myLabel.setText(NO_INSTALLATION_FOUND);
      myLabel.setForeground(JBColor.RED);
    } else {
      myLabel.setText(version);
      myLabel.setForeground(myDefaultLabelColor);
    }
    // Listeners learn the result before the result card is swapped in.
    fireVersionUpdated(version, interpreterPath);
    showCard(VERSION_RESULT);
  }

  private void showCard(@NotNull String cardName) {
    CardLayout layout = (CardLayout) myCardPanel.getLayout();
    layout.show(myCardPanel, cardName);
  }

  public void asyncUpdateInterpreterVersion(@NotNull final String interpreterPath) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // The spinner and the started event come before the file check, so even a missing file yields
    // a started/updated pair for listeners.
    showCard(VERSION_GETTING);
    fireVersionUpdatingStarted();
    // Avoids launching a process for an empty path, a directory or a missing file; any of these
    // reports "not found" at once.
    if (!new File(interpreterPath).isFile()) {
      setVersion(null, interpreterPath);
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        // Runs a process, so it stays off the event dispatch thread; setVersion and the listeners
        // require that thread, hence the invokeLater below.
        final String version = getNodeInterpreterVersion(interpreterPath);
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            setVersion(version, interpreterPath);
          }
        }, ModalityState.any());
      }
    });
  }

  @Nullable
  public static String getNodeInterpreterVersion(@NotNull String nodeInterpreterPath) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    try {
      commandLine.setExePath(nodeInterpreterPath);
      commandLine.addParameter("-v");
      List<String> stdout = CommandLineUtil.executeAndGetStdout(commandLine);

      // Exactly one output line is required; empty or multi-line output is turned into an
      // exception that the catch below handles.
      if (stdout.size() != 1) {
        throw new RuntimeException("Node.js version failed: one line was expected, but got: " + stdout);
      }

      String versionWithLetterV = stdout.get(0);
      // For example "v4.2.1" becomes "4.2.1"; output without the leading "v" is returned
      // unchanged.
      String version = StringUtil.trimStart(versionWithLetterV, "v");
      return version;
    } catch (Throwable t) {
      LOG.warn("Can't determine Node interpreter version by executing '" + commandLine.getCommandLineString() + "'", t);
      return null;
    }
  }

  public void addListener(@NotNull NodeVersionListener listener) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    myListeners.add(listener);
  }

  private void fireVersionUpdatingStarted() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    for (NodeVersionListener listener : myListeners) {
      listener.versionUpdatingStarted();
    }
  }

  private void fireVersionUpdated(@Nullable String version, @NotNull String interpreterPath) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    for (NodeVersionListener listener : myListeners) {
      listener.versionUpdated(version, interpreterPath);
    }
  }

}
