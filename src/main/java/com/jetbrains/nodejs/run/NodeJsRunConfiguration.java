/*
 * A Node.js run configuration that holds an interpreter reference, node options, the main file
 * path, working directory, application parameters, environment, a TypeScript loader choice and
 * profiling settings, and turns them into a run state. getState uses a node command line state
 * when CPU profiling or runtime heap snapshots are set up, and NodeJsRunProfileState otherwise.
 * createState always uses the command line state and passes it a debug port. The main file is
 * resolved against the effective working directory, and that path drives validation, refactoring
 * listeners and the TypeScript loader check. readExternal and writeExternal store the fields as
 * attributes of one element and hand environment, profiling and extension data to their own
 * readers and writers.
 */
package com.jetbrains.nodejs.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.browsers.StartBrowserSettings;
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile;
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationExtensionsManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.util.text.SemVer;
import com.jetbrains.javascript.debugger.execution.DebuggableRunConfiguration;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.execution.NodeCommandLineState;
import com.jetbrains.nodejs.execution.NodeRemoteCommandLineState;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The "Node.js" run configuration: a JavaScript or TypeScript file run by node with node options,
 * application parameters, environment and working directory.
 */
public class NodeJsRunConfiguration extends AbstractNodeTargetRunProfile implements RefactoringListenerProvider,
                                                                                                         DebuggableRunConfiguration {
  /** How a TypeScript main file is run: through the bundled tsx loader, or by node options alone. */
  public enum TypeScriptLoader { BUNDLED, NONE }

  /**
   * Starts as the project reference; readExternal and setInterpreterRef replace it.
   */
  private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
  /**
   * Kept non-null: it starts as "", and both setNodeOptions and readExternal turn null into "".
   * writeExternal depends on this because it writes the value directly.
   */
  private String myNodeOptions = "";
  /**
   * These three may be null; writeExternal writes no attribute for a null one, and readExternal
   * then reads it back as null.
   */
  private String myInputPath;
  private String myWorkingDirectory;
  private String myApplicationParameters;
  private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;
  /**
   * BUNDLED is also what readExternal picks when the stored element has no typescript-loader
   * attribute.
   */
  private TypeScriptLoader myTypeScriptLoader = TypeScriptLoader.BUNDLED;
  /**
   * Final objects that the getters hand out, so callers change them in place; readExternal fills
   * the profiling settings in place too.
   */
  private final NodeProfilingSettings myNodeProfilingSettings = new NodeProfilingSettings();
  private final StartBrowserSettings myStartBrowserSettings = new StartBrowserSettings();
  /**
   * Keyed by provider class and read and written by callers through getExternalParameters;
   * writeExternal does not store it.
   */
  private final Map<Class, Object> myExternalParameters = new HashMap<>();

  public NodeJsRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The project's template of Node.js configurations, whose settings new configurations start from. */
  @Nullable
  public static NodeJsRunConfiguration getDefaultRunConfiguration(@NotNull Project project) {
    return (NodeJsRunConfiguration)RunManager.getInstance(project)
      .getConfigurationTemplate(NodeJSRunConfigurationType.getInstance().getDefaultConfigurationFactory());
  }

  /** CPU profiling is on and there is a node to run. */
  public static boolean configurationOkForProfiling(@NotNull NodeJsRunConfiguration configuration) {
    // With profiling on but a remote or unresolved interpreter, getExePath is null, so the result
    // is false.
    return configuration.getNodeProfilingSettings().isProfile() && !StringUtil.isEmptyOrSpaces(configuration.getExePath());
  }

  /** Heap snapshots are to be taken while the application runs, so the heap snapshot proxy wraps it. */
  public static boolean proxyForHeapSnapshots(@NotNull NodeJsRunConfiguration configuration) {
    NodeProfilingSettings settings = configuration.getNodeProfilingSettings();
    // Needs both runtime heap snapshots allowed and a non-blank V8 profiler package.
    return settings.isAllowRuntimeHeapSnapshot() && !StringUtil.isEmptyOrSpaces(settings.getV8ProfilerPackage());
  }

  public void onNewConfigurationCreated() {
    // A blank working directory counts as unset, the same test getEffectiveWorkingDirectory uses.
    if (StringUtil.isEmptyOrSpaces(myWorkingDirectory)) {
      myWorkingDirectory = getProject().getBasePath();
    }
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // Profiling and the heap snapshot proxy both need the command line state; any other run goes
    // through NodeJsRunProfileState.
    if (configurationOkForProfiling(this) || proxyForHeapSnapshots(this)) {
      return createCommandLineState(environment);
    }
    return new NodeJsRunProfileState(environment, this);
  }

  /** The state that starts node for a debugger that connects on the port (NodeJSDebugRunner). */
  @NotNull
  public RunProfileState createState(@NotNull ExecutionEnvironment environment, int debugPort) throws ExecutionException {
    NodeCommandLineState state = createCommandLineState(environment);
    // The command line state is built now, so a failure to create it throws here. The returned
    // state ignores its executor and starts node on the given port only when execute is called.
    return executor -> state.execute(debugPort);
  }

  /** The state that starts node itself: on the remote interpreter's host for a remote one, else on this machine. */
  @NotNull
  private NodeCommandLineState createCommandLineState(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    // Any interpreter that is not remote, including an unresolved null one, gets the local state.
    return getInterpreter() instanceof NodeJsRemoteInterpreter ? new NodeRemoteCommandLineState(environment, this)
                                                               : new NodeCommandLineState(environment, this);
  }

  /** The editors of the run configuration extensions that apply to the configuration. */
  @Override
  public SettingsEditor<NodeJsRunConfiguration> createConfigurationEditor() {
    return NodeRunConfigurationExtensionsManager.getInstance().createEditor(this);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in order: a main file is set, it is a regular file, node is new enough for the
    // tsx loader, then the extensions' own checks. The first failure is thrown.
    Path mainScriptPath = findMainScriptPath();
    if (mainScriptPath == null) {
      throw new RuntimeConfigurationError(NodeJSBundle.message("rc.nodejs.error.main.script.not.specified.text"));
    }
    if (!Files.isRegularFile(mainScriptPath)) {
      throw new RuntimeConfigurationError(NodeJSBundle.message("rc.nodejs.error.main.script.not.found.text", mainScriptPath));
    }
    if (usesTypeScriptLoader()) {
      NodeJsInterpreter interpreter = getInterpreter();
      SemVer version = interpreter == null ? null : interpreter.getVersionSync();
      // If the version cannot be read, the check passes. Only a known version below the minimum is
      // an error.
      if (version != null && version.compareTo(TypeScriptFileLoader.NODE_MINIMUM_VERSION) < 0) {
        throw new RuntimeConfigurationError(NodeJSBundle.message("rc.nodejs.error.typescript.node.version.text",
                                                                 TypeScriptFileLoader.NODE_MINIMUM_VERSION.getParsedVersion()));
      }
    }
    NodeRunConfigurationExtensionsManager.getInstance().validateConfiguration(this);
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    // Attributes missing from the element leave the input path, working directory and application
    // parameters null.
    myInterpreterRef = NodeJsInterpreterRef.create(element.getAttributeValue("interpreter"));
    myNodeOptions = StringUtil.notNullize(element.getAttributeValue("node-options"));
    myInputPath = element.getAttributeValue("js-file");
    myWorkingDirectory = element.getAttributeValue("working-dir");
    myApplicationParameters = element.getAttributeValue("application-parameters");
    String loader = element.getAttributeValue("typescript-loader");
    // A missing attribute gives BUNDLED, the same as the field's starting value.
    myTypeScriptLoader = loader == null ? TypeScriptLoader.BUNDLED : TypeScriptLoader.valueOf(loader);
    myEnvData = EnvironmentVariablesData.readExternal(element);
    myNodeProfilingSettings.readExternal(element);
    NodeRunConfigurationExtensionsManager.getInstance().readExternal(this, element);
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    // The interpreter and node options are always written; the nullable strings below go through
    // setAttribute and are left out when null.
    element.setAttribute("interpreter", myInterpreterRef.getReferenceName());
    element.setAttribute("node-options", myNodeOptions);
    setAttribute(element, "js-file", myInputPath);
    setAttribute(element, "working-dir", myWorkingDirectory);
    setAttribute(element, "application-parameters", myApplicationParameters);
    element.setAttribute("typescript-loader", myTypeScriptLoader.name());
    myEnvData.writeExternal(element);
    myNodeProfilingSettings.writeExternal(element);
    NodeRunConfigurationExtensionsManager.getInstance().writeExternal(this, element);
  }

  /**
   * Writes nothing for a null value, so readExternal later gets null back for that name.
   */
  private static void setAttribute(@NotNull Element element, @NotNull String name, @Nullable String value) {
    if (value != null) {
      element.setAttribute(name, value);
    }
  }

  @Nullable
  @Override
  public RefactoringElementListener getRefactoringElementListener(PsiElement element) {
    // Compared with the stored working directory, not getEffectiveWorkingDirectory, so the
    // project-folder fallback gets no listener. The false flag separates the working-directory
    // case from the main-file case below.
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    if (file != null && myWorkingDirectory != null && file.equals(LocalFileSystem.getInstance().findFileByPath(myWorkingDirectory))) {
      return new NodeRunConfigurationRefactoringHandler.FilePathRefactoringElementListener(this, false);
    }
    VirtualFile mainScript = findMainScriptVirtualFile();
    // Any element that is neither the working directory nor the main file gets no listener.
    if (file == null || !file.equals(mainScript)) {
      return null;
    }
    return new NodeRunConfigurationRefactoringHandler.FilePathRefactoringElementListener(this, true);
  }

  /** The main file: the input path, relative ones against the effective working directory; null when none is set. */
  @Nullable
  public Path findMainScriptPath() {
    // A blank input path means no main file, which checkConfiguration reports as not specified.
    if (StringUtil.isEmptyOrSpaces(myInputPath)) {
      return null;
    }
    // The path is trimmed first. For example, " src/app.js " with working directory "/w" resolves
    // to "/w/src/app.js".
    Path path = Path.of(myInputPath.trim());
    String workingDirectory = getEffectiveWorkingDirectory();
    // With no effective working directory, a relative path is made absolute by toAbsolutePath
    // against the process's current directory.
    if (!path.isAbsolute() && workingDirectory != null) {
      path = Path.of(workingDirectory).resolve(path);
    }
    // normalize removes "." and ".." parts, for example "/w/./lib/../app.js" becomes "/w/app.js".
    return path.toAbsolutePath().normalize();
  }

  @Nullable
  public VirtualFile findMainScriptVirtualFile() {
    Path path = findMainScriptPath();
    // The file system lookup goes through findMainScriptPath, so relative paths are resolved the
    // same way here.
    return path == null ? null : LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  /** The tsx loader options when the main file is TypeScript and the bundled loader is chosen; otherwise null. */
  @Nullable
  public String getTypeScriptLoaderOptions(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    return usesTypeScriptLoader() ? TypeScriptFileLoader.getLoaderOptions(interpreter) : null;
  }

  private boolean usesTypeScriptLoader() {
    VirtualFile mainScript = findMainScriptVirtualFile();
    // True only for BUNDLED with an existing main file of TypeScript file type. For example,
    // main.ts with BUNDLED gives true, while main.js or NONE gives false.
    return myTypeScriptLoader == TypeScriptLoader.BUNDLED && mainScript != null && mainScript.getFileType() == TypeScriptFileType.INSTANCE;
  }

  /** The working directory, or the project folder when none is set. */
  @Nullable
  public String getEffectiveWorkingDirectory() {
    // Blank counts as unset. The result is null only if the project has no base path.
    return StringUtil.isEmptyOrSpaces(myWorkingDirectory) ? getProject().getBasePath() : myWorkingDirectory;
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  public void setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
    myInterpreterRef = interpreterRef;
  }

  /** The interpreter as the configuration names it: a node path, a remote interpreter's id or "project". */
  @NotNull
  public String getRawExePath() {
    return myInterpreterRef.getReferenceName();
  }

  @Nullable
  @Override
  public NodeJsInterpreter getInterpreter() {
    // Resolved against the project on every call, so it follows changes to the project interpreter
    // setting.
    return myInterpreterRef.resolve(getProject());
  }

  /** The node executable of a local interpreter; null for others. */
  @Nullable
  @Override
  public String getExePath() {
    NodeJsInterpreter interpreter = getInterpreter();
    // configurationOkForProfiling depends on this being null for remote or unresolved
    // interpreters.
    return interpreter instanceof NodeJsLocalInterpreter ? ((NodeJsLocalInterpreter)interpreter).getInterpreterSystemDependentPath() : null;
  }

  /** The options given to node itself. */
  @NotNull
  public String getProgramParameters() {
    // Returns the node options, the same value as getNodeOptions; the application's own arguments
    // come from getApplicationParameters.
    return myNodeOptions;
  }

  @NotNull
  public String getNodeOptions() {
    return myNodeOptions;
  }

  public void setNodeOptions(@Nullable String nodeOptions) {
    // Null becomes "", which keeps the non-null rule that getNodeOptions and writeExternal rely
    // on.
    myNodeOptions = StringUtil.notNullize(nodeOptions);
  }

  @Nullable
  public String getInputPath() {
    return myInputPath;
  }

  public void setInputPath(@Nullable String inputPath) {
    myInputPath = inputPath;
  }

  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(@Nullable String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  @Nullable
  public String getApplicationParameters() {
    return myApplicationParameters;
  }

  public void setApplicationParameters(@Nullable String applicationParameters) {
    myApplicationParameters = applicationParameters;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  public void setEnvData(@NotNull EnvironmentVariablesData envData) {
    // Replaces the whole data object, so getEnvs and isPassParentEnvs read from the new one
    // afterwards.
    myEnvData = envData;
  }

  @NotNull
  public Map<String, String> getEnvs() {
    // Delegates to the current environment data on every call.
    return myEnvData.getEnvs();
  }

  @Override
  public boolean isPassParentEnvs() {
    return myEnvData.isPassParentEnvs();
  }

  @NotNull
  public NodeProfilingSettings getNodeProfilingSettings() {
    return myNodeProfilingSettings;
  }

  @NotNull
  public StartBrowserSettings getStartBrowserSettings() {
    return myStartBrowserSettings;
  }

  /** What the command line parameters providers keep in this configuration, by provider class. */
  @NotNull
  public Map<Class, Object> getExternalParameters() {
    // Returns the live map, so callers' changes stay in this configuration.
    return myExternalParameters;
  }

  @NotNull
  public TypeScriptLoader getTypeScriptLoader() {
    return myTypeScriptLoader;
  }

  public void setTypeScriptLoader(@NotNull TypeScriptLoader typeScriptLoader) {
    myTypeScriptLoader = typeScriptLoader;
  }
}
