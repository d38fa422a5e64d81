/*
 * Connects Node.js run configurations to remote interpreters that run in Docker containers.
 * readExternal and writeExternal persist the container settings and an auto-configure flag as
 * copyable user data on the run configuration. A ParametersWorker resolves the interpreter's
 * remote SDK data and Docker credentials, and every Docker-specific entry point steps aside when
 * no credentials holder results. For matching configurations, overrideFileTransfer supplies a
 * DockerFileTransfer that maps the project base to /opt/project. createRemoteRuntimeSession builds
 * MyRuntimeSessionHelper, which in auto-configure mode writes a start script and a Dockerfile into
 * the project at construction. Its createProcessHandler then builds the image, starts the
 * container and passes the container runtime to that file transfer.
 */
package com.jetbrains.nodejs.remote.docker;

import com.intellij.configurationStore.XmlSerializer;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.docker.remote.run.runtime.DockerAgentBuildImageConfig;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.SystemProperties;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationExtension;
import com.jetbrains.nodejs.run.NodeJSRuntimeSession;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSDockerRunConfigurationExtension extends NodeJSRunConfigurationExtension {
  private static final Logger LOG = Logger.getInstance(NodeJSDockerRunConfigurationExtension.class);
  /**
   * Names are compared exactly on case-sensitive file systems and lowercased otherwise, so
   * "Node_Modules" is filtered only where case is ignored.
   */
  private static final Set<String> NAMES_TO_FILTER = new HashSet<>(Arrays.asList("node_modules", ".idea", ".dockerignore"));

  /**
   * The predicate is true for files that should be kept, that is, any file whose name is not in
   * NAMES_TO_FILTER.
   */
  public static final Condition<VirtualFile> VOLUMES_FILTER = (VirtualFile file) -> isNotFilteredName(file);

  @Nullable
  @Override
  protected RuntimeSessionHelper createLocalRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                           @NotNull ExecutionEnvironment environment) {
    // Returning null means no local session is ever created here; Docker runs go only through
    // createRemoteRuntimeSession.
    return null;
  }

  @Nullable
  @Override
  protected RuntimeSessionHelper createRemoteRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                            @NotNull ExecutionEnvironment environment,
                                                            @NotNull NodeFileTransfer fileTransfer)
    throws ExecutionException {
    // Configurations whose interpreter is not a Docker remote interpreter get null, so the caller
    // is left to handle them without this extension.
    if (!isMatchingConfiguration(runConfiguration)) {
      return null;
    }

    // The worker looks up the SDK data again; a null holder means the lookup failed or yielded no
    // Docker credentials, and that also ends in null.
    ParametersWorker parametersWorker = new ParametersWorker(runConfiguration);
    DockerCredentialsHolder holder = parametersWorker.getDockerCredentialsHolder();
    if (holder == null) {
      return null;
    }

    String executorId = environment.getExecutor().getId();
    // A run counts as debug only when the executor id equals the default debug executor's id.
    boolean isDebug = DefaultDebugExecutor.EXECUTOR_ID.equals(executorId);
    return new MyRuntimeSessionHelper(runConfiguration.getProject(),
                                      parametersWorker,
                                      runConfiguration,
                                      isDebug,
                                      fileTransfer);
  }

  @Override
  protected void readExternal(@NotNull NodeJsRunConfiguration runConfiguration, @NotNull Element element) throws InvalidDataException {
    // The element is the one writeExternal serializes into, so settings and run-configuration
    // attributes share it; copyable user data keeps the settings on copies of the configuration.
    DockerContainerSettings settings = XmlSerializer.deserialize(element, DockerContainerSettings.class);
    runConfiguration.putCopyableUserData(DockerContainerSettings.KEY, settings);
    Attribute generateImageAttribute = element.getAttribute(NodeJSDockerUtil.GENERATE_IMAGE.toString());
    try {
      // The flag is set only for an attribute that parses as true; a missing attribute, "false" or
      // unparsable text leaves the key unset, which isGenerateImage reads as false.
      if (generateImageAttribute != null && Boolean.TRUE.equals(generateImageAttribute.getBooleanValue())) {
        runConfiguration.putCopyableUserData(NodeJSDockerUtil.GENERATE_IMAGE, true);
      }
    }
    catch (DataConversionException ignored) {
    }
  }

  @Override
  protected void writeExternal(@NotNull NodeJsRunConfiguration runConfiguration, @NotNull Element element) {
    DockerContainerSettings settings = runConfiguration.getCopyableUserData(DockerContainerSettings.KEY);
    if (settings != null) {
      // Settings are written straight into the configuration's element rather than into a child,
      // matching how readExternal deserializes the whole element.
      XmlSerializer.serializeObjectInto(settings, element);
      // Drop the first "version" option with value "1" from the serialized settings
      for (Iterator<Element> iterator = element.getChildren("option").iterator(); iterator.hasNext(); ) {
        Element option = iterator.next();
        if ("version".equals(option.getAttributeValue("name")) && "1".equals(option.getAttributeValue("value"))) {
          // Removing through the iterator keeps the loop valid while the child list changes, and
          // the break limits removal to one option.
          iterator.remove();
          break;
        }
      }
    }
    // Only true is written, so a false flag leaves no attribute and readExternal leaves the key
    // unset, keeping the round trip symmetric.
    if (isGenerateImage(runConfiguration)) {
      element.setAttribute(NodeJSDockerUtil.GENERATE_IMAGE.toString(), String.valueOf(Boolean.TRUE));
    }
  }

  @Nullable
  @Override
  public NodeFileTransfer overrideFileTransfer(@NotNull NodeJsRunConfiguration configuration) throws ExecutionException {
    if (!isMatchingConfiguration(configuration)) {
      return null;
    }

    ParametersWorker parametersWorker = new ParametersWorker(configuration);
    DockerCredentialsHolder dockerCredentialsHolder = parametersWorker.getDockerCredentialsHolder();
    if (dockerCredentialsHolder == null) {
      return null;
    }

    // The mappings come from the remote interpreter manager for this worker's SDK data and are
    // cached in the worker on first call.
    PathMappingSettings mappings = parametersWorker.getMappings();
    // The project base is mapped to /opt/project, the same container path that the generated start
    // script copies node_modules into.
    mappings.add(new PathMappingSettings.PathMapping(configuration.getProject().getBasePath(), "/opt/project"));
    return new DockerFileTransfer(dockerCredentialsHolder, configuration, mappings);
  }

  @Override
  protected boolean isApplicableFor(@NotNull NodeJsRunConfiguration configuration) {
    // Being applicable to every Node.js configuration lets the editor and persistence attach
    // everywhere, while runtime behaviour is gated by isMatchingConfiguration.
    return true;
  }

  private static boolean isMatchingConfiguration(@NotNull NodeJsRunConfiguration configuration) {
    // A local or otherwise non-remote interpreter casts to null and is rejected at once.
    NodeJsRemoteInterpreter interpreter = NodeJsRemoteInterpreter.tryCast(configuration.getInterpreter());
    if (interpreter == null) {
      return false;
    }

    try {
      NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
      assert manager != null;
      RemoteSdkAdditionalData data = manager.getRemoteSdkAdditionalData(configuration.getProject(), interpreter.getRemoteUrl());
      // Only SDK data whose connection type equals the Docker credentials type matches; a lookup
      // that throws ExecutionException yields false instead of propagating.
      return DockerCredentialsType.getInstance().equals(data.getRemoteConnectionType());
    }
    catch (ExecutionException e) {
      return false;
    }
  }

  @Override
  protected boolean isEnabledFor(@NotNull NodeJsRunConfiguration applicableConfiguration, @Nullable RunnerSettings runnerSettings) {
    // Enabled regardless of runner settings, so Docker handling is never switched off per runner.
    return true;
  }

  @Override
  protected boolean showEditorInMainPage(@NotNull NodeJsRunConfiguration runConfiguration) {
    return true;
  }

  @Nullable
  @Override
  protected <P extends NodeJsRunConfiguration> SettingsEditor<P> createEditor(@NotNull P configuration,
                                                                              @NotNull Getter<NodeJsInterpreter> currentInterpreterGetter,
                                                                              Consumer<NodeJsInterpreterChangeListener> listenerRegistrar) {
    // The Docker container settings editor is handed the registrar so it can register for
    // interpreter changes.
    return new NodeJSRunDockerContainerSettingsEditor<>(configuration, listenerRegistrar);
  }

  @Override
  public void checkConfiguration(@NotNull NodeJsRunConfiguration configuration, String nodePath) throws RuntimeConfigurationException {
    // Non-Docker configurations and unresolvable credentials pass silently, because their
    // validation belongs elsewhere.
    if (!isMatchingConfiguration(configuration)) {
      return;
    }

    DockerCredentialsHolder holder = new ParametersWorker(configuration).getDockerCredentialsHolder();
    if (holder == null) {
      return;
    }

    DockerContainerSettings settings = configuration.getCopyableUserData(DockerContainerSettings.KEY);
    // With auto-configure off, at least one volume binding is needed to place the project in the
    // container; for example, null settings and no flag throw, while the flag set with zero
    // bindings passes.
    if (!isGenerateImage(configuration)
        && (settings == null || settings.getVolumeBindings()
      .isEmpty())) {
      throw new RuntimeConfigurationException(
        "Remote working directory and target file can not be determined.<br/>" +
        "Currently you need to either define one or more volume bindings in Docker container settings, or choose 'Auto configure' option.");
    }
  }

  private static boolean isGenerateImage(@NotNull NodeJsRunConfiguration runConfiguration) {
    // A missing key or false both give false.
    return Boolean.TRUE.equals(runConfiguration.getCopyableUserData(NodeJSDockerUtil.GENERATE_IMAGE));
  }

  /**
   * Returns the first directory, in name order, whose name starts with the given prefix; otherwise
   * it creates a directory under the first free name from findName.
   */
  private static VirtualFile findSubdir(@NotNull final Project project, @NotNull String name) throws ExecutionException {
    for (VirtualFile file : sortByName(project.getBaseDir().getChildren())) {
      // Prefix matching plus sorting means a directory named "helpers" wins over "helpers2" when
      // both exist for the prefix "helpers".
      if (file.getName().startsWith(name) && file.isDirectory()) {
        return file;
      }
    }
    final String newName = findName(project.getBaseDir(), name, "");
    if (newName == null) {
      throw new ExecutionException("Can not create helpers directory locally");
    }

    // Creating a child through the virtual file system is wrapped in a write command action, and
    // the created directory is returned as the action's result.
    return new WriteCommandAction<VirtualFile>(project) {
      @Override
      protected void run(@NotNull final Result<VirtualFile> result) throws Throwable {
        VirtualFile file = project.getBaseDir().createChildDirectory(this, newName);
        result.setResult(file);
      }
    }.execute().getResultObject();
  }

  /**
   * Sorts the given array in place by name and returns that same array, so prefix searches pick
   * the lexically smallest match consistently.
   */
  static VirtualFile[] sortByName(VirtualFile[] children) {
    Arrays.sort(children, Comparator.comparing(VirtualFile::getName));
    return children;
  }

  /**
   * Tries baseName plus extension, then baseName1, baseName2 and so on up to baseName999; for
   * "start" and ".sh" with start.sh and start1.sh present it returns "start2.sh", and null when
   * all 1000 names are taken.
   */
  static String findName(@NotNull VirtualFile base, @NotNull String baseName, @NotNull String extensionWithDot) {
    for (int i = 0; i < 1000; i++) {
      String name = baseName + (i == 0 ? "" : String.valueOf(i)) + extensionWithDot;
      if (base.findChild(name) == null) {
        return name;
      }
    }
    return null;
  }

  private static boolean isNotFilteredName(VirtualFile file) {
    // excludes node_modules, .idea and .dockerignore (case-insensitively where the file system is)
    String name = file.getName();
    return !NAMES_TO_FILTER.contains(SystemInfo.isFileSystemCaseSensitive? name: name.toLowerCase());
  }

  /**
   * Materializes a helper file from fixed text, reusing an existing file that already has
   * identical contents so repeated runs do not pile up numbered copies.
   */
  private static class HelperFileCreator {
    @NotNull private final String myTemplateName;
    @NotNull private final String myTemplateContents;
    private VirtualFile myBase;

    private HelperFileCreator(@NotNull String templateName, @NotNull String templateContents) {
      myTemplateName = templateName;
      myTemplateContents = templateContents;
    }

    public HelperFileCreator withSubdir(@NotNull VirtualFile dir) {
      myBase = dir;
      return this;
    }

    public File execute(@NotNull Project project) throws ExecutionException {
      // The base falls back to the project base directory when withSubdir was not called.
      myBase = myBase == null? project.getBaseDir(): myBase;
      // The template is split at its last dot, and only for a dot after the first character, so
      // "start.sh" gives "start" and "sh" while ".env" is kept whole with no extension.
      int idx = myTemplateName.lastIndexOf('.');
      String name = (idx > 0)? myTemplateName.substring(0, idx): myTemplateName;
      String extension = (idx > 0)? myTemplateName.substring(idx + 1): "";

      try {
        VirtualFile[] children = sortByName(myBase.getChildren());
        for (VirtualFile file : children) {
          // A file is reused only when its name starts with the base name and its full contents
          // equal the template, so an edited start script leads to a new file such as start1.sh.
          if (file.getName().startsWith(name) && myTemplateContents.equals(FileUtil.loadFile(new File(file.getPath())))) {
            return new File(file.getPath());
          }
        }

        // New files are written with the template encoded as UTF-8.
        InputStream is = new ByteArrayInputStream(myTemplateContents.getBytes(CharsetToolkit.UTF8_CHARSET));
        return createUtilFile(name, extension, is);
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }

    private File createUtilFile(@NotNull String baseName, @NotNull String extension, @NotNull InputStream is) throws ExecutionException {
      try {
        // The extension gets its dot back here; findName returning null makes this method return
        // null rather than throw.
        String newName = findName(myBase, baseName, extension.isEmpty()? "": "." + extension);
        if (newName == null) {
          return null;
        }

        File toFile = new File(myBase.getPath(), newName);
        try (FileOutputStream fos = new FileOutputStream(toFile)) {
          FileUtil.copy(is, fos);
        }

        return toFile;
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
      finally {
        // The input stream is closed on every path, including copy failures and the no-free-name
        // return.
        try {
          is.close();
        }
        catch(IOException ignored) {
        }
      }
    }
  }

  /**
   * Session helper for Docker runs; the constructor prepares helper files when auto-configure is
   * on, and createProcessHandler uses them to build and start the container.
   */
  private static class MyRuntimeSessionHelper implements RuntimeSessionHelper {
    /**
     * Template names only; the files actually written can carry a numeric suffix chosen by
     * findName.
     */
    public static final String DOCKERFILE = "JetBrains.Dockerfile";
    public static final String SHELL = "start.sh";
    private static final String JB_DIR = "JetBrainsHelpers";

    /**
     * Project-level property key that stores the temporary folder path used for the node_modules
     * mapping across runs.
     */
    private static final String NODE_MODULES_MAP_FOLDER = "NodeJS.Docker.Node.modules.map.folder";
    /**
     * Delay before the single retry of an image build, 60 seconds expressed as 60000 milliseconds.
     */
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(60);

    @NotNull private final Project myProject;
    @NotNull private final ParametersWorker myParametersWorker;
    @NotNull private final NodeJsRunConfiguration myRunConfiguration;
    private final NodeJSDockerRunner.DockerInputParameters myDockerInputParameters;
    @Nullable
    private File myLocalDockerFile;
    @Nullable
    private File myLocalShellFile;
    private final boolean myGenerateImage;
    /**
     * Set only in auto-configure mode, and findNodeModules relies on it to find a sibling
     * node_modules.
     */
    private VirtualFile myPackageJson;
    /**
     * Stays null unless the transfer passed in is a DockerFileTransfer, which is what
     * overrideFileTransfer supplies for matching configurations.
     */
    private DockerFileTransfer myFileTransfer;

    public MyRuntimeSessionHelper(@NotNull Project project,
                                  @NotNull ParametersWorker parametersWorker,
                                  @NotNull NodeJsRunConfiguration runConfiguration,
                                  boolean isDebug,
                                  @NotNull NodeFileTransfer fileTransfer) throws ExecutionException {
      myProject = project;
      myParametersWorker = parametersWorker;
      myRunConfiguration = runConfiguration;
      myGenerateImage = NodeJSDockerRunConfigurationExtension.isGenerateImage(myRunConfiguration);

      myDockerInputParameters = new NodeJSDockerRunner.DockerInputParameters(myProject, myRunConfiguration,
                                                                             parametersWorker.getDockerCredentialsHolder());
      // Must follow the creation of myDockerInputParameters, because the start script embeds the
      // interpreter path taken from its SDK data.
      createHelperFilesUnderProjectRoot();

      if (fileTransfer instanceof DockerFileTransfer) {
        myFileTransfer = (DockerFileTransfer) fileTransfer;
      }
    }

    @Nullable
    @Override
    public String getDebugHost() {
      // The debugger is pointed at the Docker host taken from the input parameters.
      return myDockerInputParameters.myDockerHost;
    }

    @Override
    public String configureAppFilePath(File localUsualPath, String workingDirectory, NodeJSRuntimeSession executionSession) {
      // Always returns null.
      return null;
    }

    @Override
    public ProcessHandler createProcessHandler(GeneralCommandLine commandLine, int debugPort, List<Integer> openPorts)
      throws ExecutionException {
      NodeJSDockerRunner runner = new NodeJSDockerRunner(myDockerInputParameters);
      if (myGenerateImage) {
        UsageTrigger.trigger("node.js.docker.generated.run");
        // The build runs synchronously under a cancellable modal progress; a false result means
        // the user cancelled, and that becomes ProcessCanceledException.
        if (!ProgressManager.getInstance().runProcessWithProgressSynchronously((ThrowableComputable<Boolean, ExecutionException>)() -> {
          ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
          if (indicator != null) {
            indicator.setIndeterminate(true);
          }

          // In auto-configure mode the binding built by the settings editor is always added,
          // whether or not a project image is built.
          DockerVolumeBindingImpl hardcodedBinding = NodeJSRunDockerContainerSettingsEditor.createHardcodedBinding(myProject);
          runner.addVolumeMapping(hardcodedBinding);
          // Without both helper files, for example when no package.json was found, the configured
          // image is run directly and nothing is built.
          if (myLocalDockerFile == null || myLocalShellFile == null) {
            runner.withImage(myParametersWorker.getDockerCredentialsHolder().getImageName());
          }
          else {
            // The node_modules path is resolved before the build, from the directory holding
            // package.json.
            String nodeModules = findNodeModules();
            runner.withImage(buildNewImage(myDockerInputParameters.myDockerRuntime, true));

            if (myLocalShellFile != null) {
              // The local start script is deleted after the build because the Dockerfile already
              // copied it into the image; the Dockerfile itself stays.
              FileUtil.delete(myLocalShellFile);
            }

            if (nodeModules != null) {
              try {
                // The host node_modules found beside package.json is mapped together with a
                // persistent temporary folder path from getTmpMappingPathForNodeModules.
                runner.addTmpVolumeMapping(nodeModules, getTmpMappingPathForNodeModules(), myProject);
              }
              catch (IOException e) {
                throw new ExecutionException(e);
              }
            }
            // The interpreter becomes the script baked into the image, which copies node_modules
            // into /opt/project and then runs the real interpreter with the same arguments.
            runner.withRemoteInterpreter("/tmp/project_modules/start.sh");
          }
          return true;
        }, "Building Project Image", true, myProject)) {
          throw new ProcessCanceledException();
        }
      }
      else {
        UsageTrigger.trigger("node.js.docker.custom.run");
        runner.withImage(myParametersWorker.getDockerCredentialsHolder().getImageName());
      }

      DockerExecProcess process = runner.execute(commandLine, openPorts);
      if (myFileTransfer != null) {
        // The running container's runtime is handed to the file transfer, so transfers can reach
        // the container only after this point.
        myFileTransfer.setContainer(process.getApplicationRuntime());
      }
      return new KillableColoredProcessHandler(process, commandLine.getCommandLineString());
    }

    @NotNull
    private String getTmpMappingPathForNodeModules() throws IOException {
      final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(this.myProject);
      String tmpPath = propertiesComponent.getValue(NODE_MODULES_MAP_FOLDER);
      if (tmpPath == null || !new File(tmpPath).isDirectory()) {
        File tmpDir = new File(PathManager.getTempPath());
        File homeDir = new File(SystemProperties.getUserHome());
        // The IDE temp directory is used when it lies inside the user home, otherwise the home
        // directory itself; a temp path under the home qualifies, while one outside it, such as
        // /tmp, falls back to the home.
        File tmpRootDir = FileUtil.isAncestor(homeDir, tmpDir, false) ? tmpDir : homeDir;
        tmpPath = FileUtil.createTempDirectory(tmpRootDir, "node_modules", null, true).getAbsolutePath();
        propertiesComponent.setValue(NODE_MODULES_MAP_FOLDER, tmpPath);
      }

      return tmpPath;
    }

    @Nullable
    private String findNodeModules() {
      if (myPackageJson != null) {
        VirtualFile parent = myPackageJson.getParent();
        VirtualFile nodeModules = parent.findChild("node_modules");
        if (nodeModules != null) {
          return nodeModules.getPath();
        }
      }
      return null;
    }

    /**
     * Builds the image from the local Dockerfile and returns its id; when the failure message says
     * the image id could not be retrieved, the first call waits TIMEOUT and retries once with
     * firstTime false.
     */
    private String buildNewImage(RemoteDockerRuntime dockerRuntime, boolean firstTime) throws ExecutionException {
      // The tag is the project name lowercased and then sanitized as a file name.
      String tag = FileUtil.sanitizeFileName(StringUtil.toLowerCase(myProject.getName()));
      try {
        assert myLocalDockerFile != null;
        DockerAgentBuildImageConfig config = new DockerAgentBuildImageConfig(tag, myLocalDockerFile, false);
        RemoteDockerApplicationRuntime applicationRuntime = RemoteDockerApplicationRuntime.create(dockerRuntime, config);
        return applicationRuntime.getAgentApplication().getImageId();
      }
      catch (ServerRuntimeException e) {
        LOG.info(e);
        if (firstTime && DockerUtil.isCanNotRetrieveImageIdCause(e.getMessage())) {
          LOG.info(String.format("Doing the second attempt to build image '%s'", tag));
          try {
            Thread.sleep(TIMEOUT);
          }
          catch (InterruptedException e1) {
            // An interrupt during the wait is rethrown unchecked, so no retry happens.
            throw new RuntimeException(e1);
          }
          return buildNewImage(dockerRuntime, false);
        }

        // Any other build failure, or a second failure of the retry, reaches the caller as an
        // ExecutionException carrying the server message.
        throw new ExecutionException("Problem during building project image: " + e.getMessage(), e);
      }
    }

    /**
     * Does nothing unless auto-configure is on; when no package.json is found, both helper files
     * stay null and createProcessHandler runs the configured image as is.
     */
    private void createHelperFilesUnderProjectRoot() throws ExecutionException {
      try {
        if (!myGenerateImage) {
          return;
        }
        myPackageJson = findPackageJson();
        if (myPackageJson != null) {
          // The start script is written before the Dockerfile because the Dockerfile's COPY line
          // needs the script's actual, possibly suffixed, file name.
          String shellContents = createShellScriptContents();
          myLocalShellFile = new HelperFileCreator(SHELL, shellContents).execute(myProject);
          FileUtil.setExecutableAttribute(myLocalShellFile.getAbsolutePath(), true);
          if (myLocalShellFile == null) {
            throw new ExecutionException("Can not create start.sh");
          }

          String contents = createDockerfileContents();
          myLocalDockerFile = new HelperFileCreator(DOCKERFILE, contents).execute(myProject);
          if (myLocalDockerFile == null) {
            throw new ExecutionException("Can not create JetBrains.Dockerfile");
          }
        }
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }

    /**
     * The image installs dependencies from package.json under /tmp/project_modules and copies the
     * local script in under the fixed name start.sh, the path later set as interpreter.
     */
    private String createDockerfileContents() {
      assert myLocalShellFile != null;
      return "# Created by " + ApplicationNamesInfo.getInstance().getFullProductName() +
             "\nFROM " + myParametersWorker .getDockerCredentialsHolder().getImageName() +
             "\nWORKDIR /tmp/project_modules" +
             "\nCOPY package.json /tmp/project_modules/package.json" +
             "\nRUN npm install ." +
             "\nCOPY " + myLocalShellFile.getName() + " /tmp/project_modules/" + SHELL;
    }

    /**
     * The script copies node_modules from the image into /opt/project, following symlinks; if that
     * fails it runs npm install there without bin links, then runs the interpreter with all
     * original arguments.
     */
    private String createShellScriptContents() {
      return "#!/bin/sh" +
             "\n# Created by " + ApplicationNamesInfo.getInstance().getFullProductName() +
             "\ncp -r -L /tmp/project_modules/node_modules " + "/opt/project" +
             " || (echo 'Can not copy node_modules from image, installing locally' && npm --no-bin-links install .)\n" +
             myDockerInputParameters.mySdkAdditionalData.getInterpreterPath() + " \"$@\"";
    }

    /**
     * Prefers package.json in the working directory and falls back to the project root's
     * package.json; for a working directory such as project/sub without one, the root file is
     * used.
     */
    private VirtualFile findPackageJson() throws ExecutionException {
      File ioWorkingDirectory = new File(myRunConfiguration.getWorkingDirectory());
      VirtualFile vfWorkingDirectory = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(ioWorkingDirectory);
      if (vfWorkingDirectory == null) {
        // A working directory the virtual file system cannot find stops the run instead of
        // skipping helper generation.
        throw new ExecutionException("Can not find working directory: " + ioWorkingDirectory.getPath());
      }

      VirtualFile packageJson = vfWorkingDirectory.findChild("package.json");
      if (packageJson == null) {
        // When the working directory is the project root, the root has already been searched, so
        // null is returned.
        if (!FileUtil.filesEqual(ioWorkingDirectory, new File(myProject.getBasePath()))) {
          return myProject.getBaseDir().findChild("package.json");
        }
      }
      return packageJson;
    }
  }

  /**
   * Resolves the remote SDK data and Docker credentials once, in the constructor, for a single run
   * configuration.
   */
  static class ParametersWorker {
    private final Project myProject;
    private RemoteSdkAdditionalData mySdkAdditionalData;
    private DockerCredentialsHolder myDockerCredentialsHolder;
    private PathMappingSettings myMappings;

    public ParametersWorker(@NotNull NodeJsRunConfiguration configuration) {
      myProject = configuration.getProject();
      NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(configuration.getInterpreter());
      // For a non-remote interpreter every field stays null, and callers see a null credentials
      // holder.
      if (remoteInterpreter == null) {
        return;
      }
      try {
        NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
        assert manager != null;
        mySdkAdditionalData = manager.getRemoteSdkAdditionalData(myProject, remoteInterpreter.getRemoteUrl());
        myDockerCredentialsHolder = DockerCredentialsHolder.tryGetDockerCredentials(mySdkAdditionalData);
      }
      catch (ExecutionException ignore) {
      }
    }

    /**
     * Computed lazily from the stored SDK data and then cached, so later calls return the same
     * object, including entries callers have added to it.
     */
    public PathMappingSettings getMappings() throws ExecutionException {
      if (myMappings != null) {
        return myMappings;
      }
      myMappings = NodeJSRemoteInterpreterManager.getInstance().setupMappings(myProject, mySdkAdditionalData);
      return myMappings;
    }

    public RemoteSdkAdditionalData getSdkAdditionalData() {
      return mySdkAdditionalData;
    }

    public DockerCredentialsHolder getDockerCredentialsHolder() {
      return myDockerCredentialsHolder;
    }
  }
}
