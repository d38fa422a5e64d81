// Stands in for the host IDE: opens a project on a folder and carries out one host action per sub-command.
package host;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configuration.ConfigurationFactoryEx;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.notification.Notification;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.ide.actions.SaveDocumentAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;

import com.jetbrains.rider.projectView.SolutionKt;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import javax.swing.JComponent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public final class Launcher {
  private static final String USAGE = """
    usage: launcher [--project DIR] [--browser PAGE.json [--saved FILE]...] COMMAND [ARGS]
      --browser PAGE.json           first debug the page that PAGE.json describes ({"url": ..., "answers": {METHOD: {"result": ...,
                                    "events": [...]}}}) in a stand-in Chrome, printing each protocol message it gets; a file
                                    --saved is reported saved once the session runs
      list                          what the descriptor registers
      run [--debug] TYPE-ID [NAME=VALUE ...]
                                    create a run configuration of a registered type, set its saved
                                    options (env:NAME=VALUE for an environment variable), run it
                                    (a line of the input naming a console action of the run performs it;
                                    --debug: with the Debug executor; the end of the input is Stop)
      edit TYPE-ID [NAME=VALUE ...] open the settings editor of a registered run configuration type in a window
                                    on a configuration with those options; OK prints the options it then saves
      settings ID                   open the registered settings page ID in a window
      packages [--node PATH] list|available PREFIX|install NAME [VERSION]|upgrade NAME [VERSION]|uninstall NAME|versions NAME|latest NAME|details NAME
                                    act on the project's npm packages through the packages panel's service
      new-project NAME DIR          generate a project in the new folder DIR with the registered generator NAME
      action ID [DIR] [--unit-tests NAME,...]
                                    perform the registered action ID (or the host's SaveAll) in the project view on DIR
                                    (default: the project folder); --unit-tests: the unit tests of the current context
      add-remote-interpreter        add a Node.js remote interpreter as the interpreter field's "Add Remote..." does
      save FILE                     open FILE (relative to the project) in an editor and save it, as a user does after editing it
      toolwindow ID                 open the registered tool window ID and print what it shows
    """;

  private Launcher() {
  }

  public static void main(String[] args) {
    int exitCode;
    try {
      exitCode = run(List.of(args), System.out);
    }
    catch (UsageException e) {
      System.err.print(e.getMessage().isEmpty() ? USAGE : e.getMessage() + "\n" + USAGE);
      exitCode = 2;
    }
    ApplicationManager.getApplication().dispose();
    System.out.flush();
    System.exit(exitCode);
  }

  public static int run(List<String> arguments, PrintStream out) {
    return run(arguments, System.in, out);
  }

  /** Runs the command; the end of the input is the Stop button of a debug run. */
  public static int run(List<String> arguments, InputStream in, PrintStream out) {
    Deque<String> args = new ArrayDeque<>(arguments);
    Path folder = Path.of("");
    if ("--project".equals(args.peek())) {
      args.pop();
      folder = Path.of(required(args, "the project folder"));
    }
    String browserPage = null;
    List<String> savedFiles = new java.util.ArrayList<>();
    while ("--browser".equals(args.peek()) || "--saved".equals(args.peek())) {
      if (args.pop().equals("--browser")) {
        browserPage = required(args, "the page file");
      }
      else {
        savedFiles.add(required(args, "the saved file"));
      }
    }
    String command = required(args, "the command");
    HostProject project = openProject(folder);
    com.intellij.xdebugger.XDebugSession session = browserPage == null ? null : BrowserDebugSession.open(project, Path.of(browserPage), savedFiles, out);
    try {
      switch (command) {
        case "list":
          return list(out);
        case "run":
          return run(project, args, in, out);
        case "edit":
          return edit(project, args, out);
        case "settings":
          return settings(project, required(args, "the settings page id"));
        case "packages":
          return packages(args, project, out);
        case "new-project":
          return newProject(required(args, "the generator name"), Path.of(required(args, "the new project folder")), out);
        case "action":
          return action(project, required(args, "the action id"), args, out);
        case "add-remote-interpreter":
          return addRemoteInterpreter(project, out);
        case "save":
          return save(project, required(args, "the file"), out);
        case "toolwindow":
          return toolWindow(project, required(args, "the tool window id"));
        default:
          throw new UsageException("unknown command: " + command);
      }
    }
    finally {
      awaitNotificationWindows();
      if (session != null) {
        BrowserDebugSession.close(session);
      }
      Disposer.dispose(project);
    }
  }

  /** Opens a project on the folder, as the host does when a user opens one: creates its components and runs the registered startup activities. */
  public static HostProject openProject(Path folder) {
    HostProject project = new HostProject(folder);
    project.createComponents();
    runStartupActivities(project);
    return project;
  }

  /** With a display, waits until the notification windows are closed, by the user or by a link's handler. */
  static void awaitNotificationWindows() {
    try {
      if (!GraphicsEnvironment.isHeadless()) {
        ApplicationManager.getApplication().waitForIdle(20000);
      }
      awaitClosed(Notification.WINDOW_NAME);
    }
    catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Waits until no window of the name is shown. */
  static void awaitClosed(String windowName) throws InterruptedException {
    for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
      while (windowName.equals(frame.getName()) && frame.isDisplayable()) {
        Thread.sleep(200);
      }
    }
  }

  private static void runStartupActivities(HostProject project) {
    // the host makes each registered activity once and runs it for every project that opens
    for (Object activity : PluginDescriptor.getInstance().getExtensions("com.intellij.postStartupActivity")) {
      // The activities run one after another on this thread, before the project is handed on; the
      // IntelliJ Platform runs them in the background once the project has opened.
      if (activity instanceof StartupActivity startupActivity) {
        startupActivity.runActivity(project);
      }
      else if (activity instanceof ProjectActivity projectActivity) {
        try {
          BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> projectActivity.execute(project, continuation));
        }
        catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    try {
      // what the activities left for the event thread (their notifications) is done before the project is handed on
      ApplicationManager.getApplication().waitForIdle(20000);
    }
    catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  private static int settings(HostProject project, String id) {
    PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("com.intellij.projectConfigurable", "id", id);
    if (entry == null) {
      throw new UsageException("no settings page is registered with id " + id);
    }
    Configurable configurable = PluginDescriptor.newInstance(entry.className(), project);
    ShowSettingsUtil.getInstance().editConfigurable(project, configurable);
    return 0;
  }

  private static int list(PrintStream out) {
    for (PluginDescriptor.Entry entry : PluginDescriptor.getInstance().getEntries()) {
      String id = entry.get("id");
      out.println(entry.point() + (id != null ? " " + id : "") + " " + entry.className());
    }
    return 0;
  }

  /** A configuration of the type named first, made as a user adds one, with the options that follow loaded as saved ones. */
  private static RunConfiguration createConfiguration(Project project, Deque<String> args) {
    String typeId = required(args, "the run configuration type id");
    ConfigurationType type = ConfigurationTypeUtil.findConfigurationType(typeId);
    if (type == null) {
      throw new UsageException("no registered run configuration type: " + typeId);
    }
    // Only the first factory is used, whereas the IntelliJ Platform lets the user pick one when a
    // type has several.
    ConfigurationFactory factory = type.getConfigurationFactories()[0];
    RunConfiguration configuration = factory.createConfiguration(type.getDisplayName(), RunManager.getInstance(project).getConfigurationTemplate(factory));
    if (factory instanceof ConfigurationFactoryEx factoryEx) {
      factoryEx.onNewConfigurationCreated(configuration);
    }
    Element element = new Element("configuration");
    configuration.writeExternal(element);
    for (String option : args) {
      int eq = option.indexOf('=');
      if (eq < 0) {
        throw new UsageException("expected NAME=VALUE: " + option);
      }
      String name = option.substring(0, eq);
      String value = option.substring(eq + 1);
      if (name.startsWith("env:")) {
        Element envs = element.getChild("envs");
        if (envs == null) {
          element.addContent(envs = new Element("envs"));
        }
        envs.addContent(new Element("env").setAttribute("name", name.substring(4)).setAttribute("value", value));
      }
      else {
        element.setAttribute(name, value);
        // options that the configuration keeps in an element of their own (such as node-js-remote-debug) are set there too
        for (Object child : element.getChildren()) {
          Element options = (Element)child;
          if (options.getChildren().isEmpty()) {
            options.setAttribute(name, value);
          }
        }
      }
    }
    configuration.readExternal(element);
    return configuration;
  }

  /**
   * Makes a configuration of the type as a user adds one, loads the options as the host loads saved ones, and runs it
   * (with the Debug executor after --debug).
   */
  private static int run(Project project, Deque<String> args, InputStream in, PrintStream out) {
    boolean debug = "--debug".equals(args.peek());
    if (debug) {
      args.pop();
    }
    RunConfiguration configuration = createConfiguration(project, args);
    TextConsoleView.setOutput(out);
    try {
      try {
        configuration.checkConfiguration();
      }
      catch (RuntimeConfigurationWarning warning) {
        // the host starts a configuration that only has a warning
        out.println("Warning: " + warning.getMessage());
      }
      ProcessHandler handler = debug ? debug(project, configuration, in) : consoleActions(project, start(project, configuration), in);
      handler.waitFor();
      // what the end of the run set off (for the UI thread, on pooled threads and alarms)
      ApplicationManager.getApplication().waitForIdle(20000);
      return handler.getExitCode();
    }
    catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    catch (RuntimeConfigurationException | ExecutionException e) {
      // An error other than a warning ends the run here, unlike the IntelliJ Platform, which
      // offers the settings editor to correct the configuration.
      out.println("Error running '" + configuration.getName() + "': " + e.getMessage());
      return 1;
    }
  }

  /**
   * Opens the configuration's settings editor in a window with OK and Cancel, as the host's run configuration dialog does,
   * after printing the fields it shows. OK applies the editor and prints the options the configuration then saves. Without a
   * display no window opens (a test can act in it through {@link DialogWrapper#setHeadlessUser}).
   */
  @SuppressWarnings("unchecked")
  private static int edit(Project project, Deque<String> args, PrintStream out) {
    RunConfiguration configuration = createConfiguration(project, args);
    SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>)configuration.getConfigurationEditor();
    if (editor == null) {
      throw new UsageException(configuration.getType().getId() + " has no settings editor");
    }
    AtomicBoolean ok = new AtomicBoolean();
    try {
      SwingUtilities.invokeAndWait(() -> {
        JComponent component = editor.getComponent();
        editor.resetFrom(configuration);
        FormTexts.print(component, configuration.getName(), out);
        DialogWrapper dialog = new DialogWrapper(project) {
          {
            setTitle(configuration.getName());
            init();
          }

          @Override
          protected JComponent createCenterPanel() {
            return component;
          }

          @Override
          protected void doOKAction() {
            try {
              editor.applyTo(configuration);
            }
            catch (ConfigurationException e) {
              out.println("[" + getTitle() + "] " + e.getMessage());
              return;
            }
            super.doOKAction();
          }
        };
        ok.set(dialog.showAndGet());
      });
    }
    catch (InterruptedException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
    if (ok.get()) {
      Element element = new Element("configuration");
      configuration.writeExternal(element);
      out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
    }
    return 0;
  }

  /**
   * Runs the configuration as the host's execution manager does: gets its state, executes it, starts the process and
   * tells the project's execution listeners of the start and the end.
   */
  public static ExecutionResult start(Project project, RunConfiguration configuration) throws ExecutionException {
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    ExecutionEnvironment environment = new ExecutionEnvironment(executor, project, configuration);
    ExecutionResult result = configuration.getState(executor, environment).execute(executor);
    ProcessHandler handler = result.getProcessHandler();
    // Only processStarted, processTerminating and processTerminated reach the listeners; the
    // IntelliJ Platform's execution manager also sends processStartScheduled and processStarting
    // before the start.
    ExecutionListener listeners = project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC);
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
        listeners.processTerminating(configuration, handler);
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        listeners.processTerminated(configuration, handler);
      }
    });
    // the listeners hear of the start before the handler can tell of the end
    listeners.processStarted(executor.getId(), environment, handler);
    handler.startNotify();
    return result;
  }

  /**
   * Gives the run's process; while it goes on, a line of the input that names one of the run's console actions is a click on that
   * action's button in the run's console.
   */
  private static ProcessHandler consoleActions(Project project, ExecutionResult result, InputStream in) {
    AnAction[] actions = result instanceof DefaultExecutionResult withActions ? withActions.getActions() : new AnAction[0];
    if (actions.length == 0) {
      return result.getProcessHandler();
    }
    Thread buttons = new Thread(() -> {
      BufferedReader lines = new BufferedReader(new InputStreamReader(in));
      try {
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
          for (AnAction action : actions) {
            AnActionEvent event = new AnActionEvent(Map.of(CommonDataKeys.PROJECT, project), new Presentation());
            action.update(event);
            if (line.trim().equals(action.getTemplatePresentation().getText()) && event.getPresentation().isEnabled()) {
              ActionManager.getInstance().performAction(action, event);
            }
          }
        }
      }
      catch (IOException ignored) {
      }
    }, "Console actions");
    buttons.setDaemon(true);
    buttons.start();
    return result.getProcessHandler();
  }

  /**
   * Runs the configuration with the Debug executor through the registered program runner that can, as the host does, and
   * gives the process of the tab it opened; at the end of the input Stop is pressed on each open tab.
   */
  private static ProcessHandler debug(Project project, RunConfiguration configuration, InputStream stop) throws ExecutionException {
    Executor executor = DefaultDebugExecutor.getDebugExecutorInstance();
    ProgramRunner runner = ProgramRunner.getRunner(executor.getId(), configuration);
    if (runner == null) {
      throw new ExecutionException("no program runner can run it with the " + executor.getId() + " executor");
    }
    runner.execute(new ExecutionEnvironment(executor, project, configuration));
    RunContentManager tabs = ExecutionManager.getInstance(project).getContentManager();
    List<RunContentDescriptor> opened = tabs.getAllDescriptors();
    Thread stopButton = new Thread(() -> {
      try {
        stop.transferTo(OutputStream.nullOutputStream());
      }
      catch (IOException ignored) {
      }
      tabs.getAllDescriptors().forEach(tab -> tab.getProcessHandler().destroyProcess());
    }, "Stop");
    stopButton.setDaemon(true);
    stopButton.start();
    return opened.get(opened.size() - 1).getProcessHandler();
  }

  /** Does what the packages panel of the Node.js settings page does when a user acts on it. */
  private static int packages(Deque<String> args, HostProject project, PrintStream out) {
    return PackagesCommand.run(args, project, out);
  }

  /** Does what the new-project wizard does when a user picks the generator, keeps its settings and clicks Create. */
  private static int newProject(String name, Path folder, PrintStream out) {
    try {
      return NewProjectCommand.run(name, folder.toAbsolutePath(), out);
    }
    catch (Exception e) {
      out.println("failed: " + e);
      return 1;
    }
  }

  /**
   * Performs a registered action as a click in the project view on the directory does; prints the files it made there. The unit
   * tests that follow --unit-tests are those that the editor's caret or the unit tests tool window's selection stands on, as the
   * .NET IDE's solution model holds them.
   */
  private static int action(HostProject project, String id, Deque<String> args, PrintStream out) {
    String dir = null;
    while (!args.isEmpty()) {
      String arg = args.pop();
      if (arg.equals("--unit-tests")) {
        SolutionKt.getSolution(project).getUnitTestContext().setValue(List.of(required(args, "the unit tests").split(",")));
      }
      else {
        dir = arg;
      }
    }
    AnAction action = ActionManager.getInstance().getAction(id);
    if (action == null) {
      throw new UsageException("no action is registered with id " + id);
    }
    VirtualFile directory = LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.getBasePath()).resolve(dir == null ? "" : dir));
    if (directory == null) {
      throw new UsageException("no such folder: " + dir);
    }
    IdeView view = () -> new PsiDirectory[]{new PsiDirectory(project, directory)};
    // The event's data holds only the project and the IDE view, while the IntelliJ Platform's
    // project view also gives the selected file and PSI element.
    AnActionEvent event = new AnActionEvent(Map.of(CommonDataKeys.PROJECT, project, LangDataKeys.IDE_VIEW, view), new Presentation());
    action.update(event);
    if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
      out.println("action " + id + " is not offered here");
      return 1;
    }
    List<VirtualFile> before = List.of(directory.getChildren());
    ActionManager.getInstance().performAction(action, event);
    Arrays.stream(directory.getChildren()).filter(f -> !before.contains(f)).forEach(f -> out.println("created " + f.getPath()));
    return 0;
  }

  /**
   * Does what the Node.js interpreter field does on "Add Remote...": the registered remote interpreter manager adds one as the user
   * describes it in its dialog (on the event thread); prints the new interpreter's id, the one that runs name it by.
   */
  private static int addRemoteInterpreter(Project project, PrintStream out) {
    NodeBaseRemoteInterpreterManager manager = NodeBaseRemoteInterpreterManager.getInstanceBase();
    if (manager == null) {
      throw new UsageException("no remote interpreter manager is registered");
    }
    AtomicReference<String> id = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> id.set(manager.createRemoteInterpreter(project)));
    }
    catch (InterruptedException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
    out.println(id.get() == null ? "No remote interpreter was added" : "Added remote interpreter " + id.get());
    return id.get() == null ? 1 : 0;
  }

  static String required(Deque<String> args, String what) {
    if (args.isEmpty()) {
      throw new UsageException("missing " + what);
    }
    return args.pop();
  }

  static final class UsageException extends RuntimeException {
    UsageException(String message) {
      super(message);
    }
  }

  /**
   * Does what the host does when a user saves a file edited in an editor: the file is opened in an editor and its Save action is
   * performed, so the action listeners and the file's document-save listeners hear of it; then what that set off is waited for.
   */
  private static int save(HostProject project, String path, PrintStream out) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.getBasePath()).resolve(path));
    if (file == null || file.isDirectory()) {
      throw new UsageException("no such file: " + path);
    }
    TextConsoleView.setOutput(out);
    try {
      SwingUtilities.invokeAndWait(() -> {
        Editor editor = ((TextEditor)FileEditorManager.getInstance(project).openFile(file, true)[0]).getEditor();
        // the user's edit: what the file holds now
        editor.getDocument().setText(editor.getDocument().getText());
        AnActionEvent event = new AnActionEvent(Map.of(CommonDataKeys.PROJECT, project, CommonDataKeys.EDITOR, editor), new Presentation());
        ActionManager.getInstance().performAction(new SaveDocumentAction(), event);
      });
      ApplicationManager.getApplication().waitForIdle(60000);
    }
    catch (InterruptedException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
    out.println("Saved " + file.getPath());
    return 0;
  }

  /** Expands every node of the trees in the component, as a user opening each folder does. */
  private static void expandTrees(java.awt.Component component) {
    if (component instanceof javax.swing.JTree tree) {
      for (int row = 0; row < tree.getRowCount(); row++) {
        tree.expandRow(row);
      }
    }
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) {
        expandTrees(child);
      }
    }
  }

  /** Prints the rows of the trees in the component (the tool window's content manager printed its other texts). */
  private static void printTrees(java.awt.Component component, PrintStream out) {
    if (component instanceof javax.swing.JTree) {
      FormTexts.print(component, out);
    }
    else if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) {
        printTrees(child, out);
      }
    }
  }

  /** Opens a registered tool window as the host does when a user clicks its button, prints what it shows (its trees expanded) and, with a display, shows it. */
  private static int toolWindow(HostProject project, String id) {
    PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("com.intellij.toolWindow", "id", id);
    if (entry == null) {
      throw new UsageException("no tool window is registered with id " + id);
    }
    ToolWindowFactory factory = PluginDescriptor.newInstance(entry.className(), project);
    ToolWindow window = new ToolWindow(id);
    try {
      SwingUtilities.invokeAndWait(() -> factory.createToolWindowContent(project, window));
      ApplicationManager.getApplication().waitForIdle(20000);
      SwingUtilities.invokeAndWait(() -> {
        for (Content content : window.getContentManager().getContents()) {
          expandTrees(content.getComponent());
          printTrees(content.getComponent(), System.out);
        }
      });
      if (!GraphicsEnvironment.isHeadless()) {
        SwingUtilities.invokeAndWait(() -> {
          JDialog dialog = new JDialog((java.awt.Frame)null, id, true);
          for (Content content : window.getContentManager().getContents()) {
            dialog.getContentPane().add(content.getComponent());
          }
          dialog.setSize(400, 500);
          dialog.setLocationRelativeTo(null);
          dialog.setVisible(true);
        });
      }
    }
    catch (InterruptedException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
    finally {
      Disposer.dispose(window.getDisposable());
    }
    return 0;
  }
}
