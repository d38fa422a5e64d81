package com.jetbrains.nodejs.run.profile.heap;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Console action of a run whose application is wrapped by the heap snapshot proxy: asks the proxy, over its inner
 * port, to write a heap snapshot of the running application into the project folder.
 */
public class TakeHeapSnapshotAction extends AnAction {
  private final Project myProject;
  private final int myPort;
  private final String myName;
  /**
   * Written when the run ends and read by update, which may run on another thread.
   */
  private volatile boolean myDisposed;

  public TakeHeapSnapshotAction(@NotNull Project project, int port, @NotNull String name) {
    super("Take Heap Snapshot", "Write a heap snapshot of the running application", null);
    myProject = project;
    myPort = port;
    myName = name;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Once the run has ended the proxy no longer listens, so the action is disabled rather than
    // left to fail on connect.
    e.getPresentation().setEnabled(!myDisposed);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // sendCommand blocks until the proxy answers, so it runs on a pooled thread and not on the UI
    // thread.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // The name is the run's name, a unique part and ".heapsnapshot", in the project folder;
        // the proxy writes the file at that path.
        File snapshot = FileUtil.createTempFile(new File(myProject.getBasePath()), myName + "-", ".heapsnapshot", false, false);
        sendCommand(myPort, "snapshot " + snapshot.getAbsolutePath());
        // Reached only after the proxy answered "ok".
        NodeProfilingSettings.HEAP_NOTIFICATION_GROUP
          .createNotification("Heap snapshot written to " + snapshot.getPath(), MessageType.INFO)
          .notify(myProject);
      }
      catch (IOException ex) {
        // Any failure, including the proxy's own answer when it is not "ok", ends up as this error
        // notification.
        NodeProfilingSettings.HEAP_NOTIFICATION_GROUP
          .createNotification("Can not take heap snapshot: " + ex.getMessage(), MessageType.ERROR)
          .notify(myProject);
      }
    });
  }

  /** The run has ended: the proxy is gone. */
  public void setDisposed() {
    myDisposed = true;
  }

  /** Sends one command to the proxy listening on the port of this machine, and waits for its "ok". */
  public static void sendCommand(int port, @NotNull String command) throws IOException {
    // The proxy is reached on the loopback address only, so it must run on this machine.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      OutputStream output = socket.getOutputStream();
      // One command per line: the newline ends the command.
      output.write((command + "\n").getBytes(StandardCharsets.UTF_8));
      output.flush();
      // Only the first line of the answer counts; it is null when the proxy closes the connection
      // without answering.
      String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      if (!"ok".equals(answer)) {
        // Any other answer becomes the exception message.
        throw new IOException(answer == null ? "no answer on port " + port : answer);
      }
    }
  }
}
