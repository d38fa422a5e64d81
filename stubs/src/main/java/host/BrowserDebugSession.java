// Stands in for the host IDE: what its JavaScript Debug configuration does for a page in Chrome with the IDE's extension:
// it connects to the page and starts a debug session on it, mapping the page's address to the project folder.
package host;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess;
import com.jetbrains.debugger.wip.extension.JbWipVm;
import kotlin.Unit;
import org.jetbrains.debugger.connection.VmConnection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BrowserDebugSession {
  private BrowserDebugSession() {
  }

  /**
   * Debugs the page the file describes in a stand-in browser that prints what it gets, then reports the saved files saved
   * (relative to the project folder), as the host's file system does after a save, and waits until the IDE is idle. With a
   * display, the session's debugger window is shown.
   */
  public static XDebugSession open(Project project, Path pageFile, List<String> savedFiles, PrintStream out) {
    try {
      JsonObject page = JsonParser.parseString(Files.readString(pageFile)).getAsJsonObject();
      StandInBrowser browser = new StandInBrowser(page.has("answers") ? page.getAsJsonObject("answers") : new JsonObject(), out);
      XDebugSession session = start(project, browser, page.get("url").getAsString());
      if (!GraphicsEnvironment.isHeadless()) {
        SwingUtilities.invokeAndWait(() -> {
          JFrame frame = new JFrame("Debug - " + session.getSessionName());
          frame.setName(WINDOW_NAME);
          frame.getContentPane().add(session.getUI().getComponent());
          frame.setSize(900, 600);
          frame.setVisible(true);
        });
      }
      List<VirtualFile> files = new ArrayList<>();
      for (String saved : savedFiles) {
        files.add(ProjectUtil.guessProjectDir(project).findFileByRelativePath(saved));
      }
      LocalFileSystem.getInstance().refreshFiles(files);
      ApplicationManager.getApplication().waitForIdle(20000);
      return session;
    }
    catch (IOException | ExecutionException | InterruptedException | InvocationTargetException e) {
      throw new IllegalStateException("Cannot debug the page of " + pageFile + ": " + e, e);
    }
  }

  /** Waits until the IDE is idle and, with a display, until the session's window is closed; then stops the session. */
  public static void close(XDebugSession session) {
    try {
      ApplicationManager.getApplication().waitForIdle(20000);
      Launcher.awaitClosed(WINDOW_NAME);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    session.stop();
  }

  private static final String WINDOW_NAME = "debugSessionWindow";

  /** Debugs the page at the address, which the project folder serves under the address's folder. */
  public static XDebugSession start(Project project, StandInBrowser browser, String pageUrl) throws ExecutionException {
    VmConnection<JbWipVm> connection = new VmConnection<>();
    JbWipVm vm = new JbWipVm(connection.getDebugEventListener(), 1, message -> {
      browser.receive(message);
      return Unit.INSTANCE;
    });
    browser.connect(vm.getCommandProcessor()::processIncoming);
    RemoteDebuggingFileFinder finder = new RemoteDebuggingFileFinder(Map.of(pageUrl.substring(0, pageUrl.lastIndexOf('/') + 1),
                                                                            ProjectUtil.guessProjectDir(project)));
    RunProfile page = new RunProfile() {
      @Override
      public com.intellij.execution.configurations.RunProfileState getState(com.intellij.execution.Executor executor, ExecutionEnvironment environment) {
        return null;
      }

      @Override
      public String getName() {
        return pageUrl;
      }
    };
    XDebugSession session = XDebuggerManager.getInstance(project).startSession(
      null, new ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(), project, page), null, new XDebugProcessStarter() {
        @Override
        public XDebugProcess start(XDebugSession session) {
          return new BrowserChromeDebugProcess(session, finder, connection, null);
        }
      });
    connection.connectionSucceeded(vm);
    return session;
  }
}
