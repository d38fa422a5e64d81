/*
 * Connects Node.js run configurations that use a Docker-based remote interpreter to Docker. It
 * stores container settings and an image-generation flag in the configuration's XML, checks them,
 * supplies a Docker file transfer, and creates a runtime session that starts the process in a
 * container. Each entry point first calls isMatchingConfiguration and then needs a non-null
 * credentials holder from ParametersWorker, which resolves the interpreter path into SDK data,
 * credentials and lazily built path mappings. When image generation is on, MyRuntimeSessionHelper
 * writes a shell script and a Dockerfile when it is constructed, and createProcessHandler later
 * builds an image from them. Settings pass between these steps as copyable user data on the run
 * configuration.
 */
package com.jetbrains.nodejs.remote.docker;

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
import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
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
import com.intellij.openapi.util.WriteExternalException;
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
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationExtension;
import com.jetbrains.nodejs.run.NodeJSRuntimeSession;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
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
   * Entries are lowercase, so VOLUMES_FILTER lowercases the name only on case-insensitive file
   * systems; "Node_Modules" is filtered there but kept on a case-sensitive one.
   */
  private static final Set<String> NAMES_TO_FILTER = new HashSet<String>(Arrays.asList("node_modules", ".idea", ".dockerignore"));
  /**
   * Returns true to keep a file and false for node_modules, .idea or .dockerignore.
   */
  public static final Condition<VirtualFile> VOLUMES_FILTER = file -> {
    String name = file.getName();
    return !NAMES_TO_FILTER.contains(SystemInfo.isFileSystemCaseSensitive ? name : name.toLowerCase());
  };


  /**
   * Docker sessions are created only for remote interpreters, so a local run always gets null
   * here.
   */
  @Nullable
  @Override
  protected RuntimeSessionHelper createLocalRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                           @NotNull ExecutionEnvironment environment) throws ExecutionException {
    return null;
  }

  /**
   * Returns null unless the interpreter is a Docker remote one whose credentials resolve; debug
   * mode is detected by matching the executor id against the default debug executor's id.
   */
  @Nullable
  @Override
  protected RuntimeSessionHelper createRemoteRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                            @NotNull ExecutionEnvironment environment,
                                                            @NotNull NodeFileTransfer fileTransfer) throws ExecutionException {
    if (!isMatchingConfiguration(runConfiguration)) {
      return null;
    }
    ParametersWorker parametersWorker = new ParametersWorker(runConfiguration);
    DockerCredentialsHolder dockerCredentialsHolder = parametersWorker.getDockerCredentialsHolder();
    if (dockerCredentialsHolder == null) {
      return null;
    }
    boolean isDebug = DefaultDebugExecutor.EXECUTOR_ID.equals(environment.getExecutor().getId());
    return new MyRuntimeSessionHelper(runConfiguration.getProject(), parametersWorker, runConfiguration, isDebug, fileTransfer);
  }


  /**
   * Container settings are always deserialized and stored under DockerContainerSettings.KEY; the
   * generate-image attribute is found by the key's string form, and only the value true sets the
   * flag.
   */
  @Override
  protected void readExternal(@NotNull NodeJsRunConfiguration runConfiguration, @NotNull Element element) throws InvalidDataException {
    DockerContainerSettings deserialize = XmlSerializer.deserialize(element, DockerContainerSettings.class);
    runConfiguration.putCopyableUserData(DockerContainerSettings.KEY, deserialize);
    Attribute attribute = element.getAttribute(NodeJSDockerUtil.GENERATE_IMAGE.toString());
    try {
      if (null != attribute && Boolean.TRUE.equals(attribute.getBooleanValue())) {
        runConfiguration.putCopyableUserData(NodeJSDockerUtil.GENERATE_IMAGE, true);
      }
    }
    catch (DataConversionException e) {
    }
  }

  /**
   * Mirrors readExternal: the attribute is written only when the flag is true, so false is saved
   * as the attribute being absent.
   */
  @Override
  protected void writeExternal(@NotNull NodeJsRunConfiguration runConfiguration, @NotNull Element element) throws WriteExternalException {
    DockerContainerSettings config = runConfiguration.getCopyableUserData(DockerContainerSettings.KEY);
    if (config != null) {
      XmlSerializer.serializeInto(config, element);
    }
    if (isGenerateImage(runConfiguration)) {
      element.setAttribute(NodeJSDockerUtil.GENERATE_IMAGE.toString(), String.valueOf(Boolean.TRUE));
    }
  }

  /**
   * Builds the file transfer from the interpreter's mappings plus a mapping from the project base
   * path to /opt/project, the same path the generated shell script copies node_modules into.
   */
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
    // getMappings caches its result, so this added mapping stays in the object handed to
    // DockerFileTransfer.
    parametersWorker.getMappings().add(new PathMappingSettings.PathMapping(configuration.getProject().getBasePath(), "/opt/project"));
    return new DockerFileTransfer(dockerCredentialsHolder, configuration, parametersWorker.getMappings());
  }

  @Override
  protected boolean isApplicableFor(@NotNull NodeJsRunConfiguration configuration) {
    // Accepts every configuration; the Docker check happens on each call through
    // isMatchingConfiguration.
    return true;
  }

  /**
   * Resolves the raw interpreter path without aliases, requires a remote interpreter, and then
   * compares its connection type with the Docker credentials type; an empty path, a non-remote
   * interpreter or an ExecutionException from the manager gives false.
   */
  private static boolean isMatchingConfiguration(@NotNull NodeJsRunConfiguration configuration) {
    String rawExePath = configuration.getRawExePath();
    if (StringUtil.isEmptyOrSpaces(rawExePath)) {
      return false;
    }

    NodeJsInterpreterRef interpreterRef = NodeJsInterpreterRef.create(rawExePath);
    NodeJsInterpreter interpreter = interpreterRef.resolveWithoutAliases();
    NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(interpreter);
    if (remoteInterpreter == null) {
      return false;
    }

    RemoteSdkAdditionalData additionalData;
    try {
      final NodeJSRemoteInterpreterManager remoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();
      assert remoteInterpreterManager != null;
      additionalData = remoteInterpreterManager.getRemoteSdkAdditionalData(configuration.getProject(), rawExePath);
      return DockerCredentialsType.getInstance().equals(additionalData.getRemoteConnectionType());
    }
    catch (ExecutionException e) {
      return false;
    }
  }

  @Override
  protected boolean isEnabledFor(@NotNull NodeJsRunConfiguration applicableConfiguration, @Nullable RunnerSettings runnerSettings) {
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
    return new NodeJSRunDockerContainerSettingsEditor<>(configuration, listenerRegistrar);
  }

  /**
   * Configurations that are not Docker-based or have no credentials pass silently; otherwise the
   * check needs either the generate-image flag or at least one volume binding.
   */
  public void checkConfiguration(@NotNull NodeJsRunConfiguration configuration, String nodePath) throws RuntimeConfigurationException {
    if (!isMatchingConfiguration(configuration)) {
      return;
    }
    ParametersWorker parametersWorker = new ParametersWorker(configuration);
    DockerCredentialsHolder dockerCredentialsHolder = parametersWorker.getDockerCredentialsHolder();
    if (dockerCredentialsHolder == null) {
      return;
    }

    DockerContainerSettings settings = configuration.getCopyableUserData(DockerContainerSettings.KEY);
    if (!isGenerateImage(configuration) && (settings == null || settings.getVolumeBindings().isEmpty())) {
      throw new RuntimeConfigurationException(
        "Remote working directory and target file can not be determined.<br/>Currently you need to either define one or more " +
        "volume bindings in Docker container settings, or choose 'Auto configure' option.");
    }
  }

  /**
   * Absent user data counts as false.
   */
  private static boolean isGenerateImage(@NotNull NodeJsRunConfiguration runConfiguration) {
    return Boolean.TRUE.equals(runConfiguration.getCopyableUserData(NodeJSDockerUtil.GENERATE_IMAGE));
  }


  /**
   * Returns the first child directory, in name order, whose name starts with name; with "helpers"
   * and "helpers1" both present, "helpers" sorts first and wins.
   */
  private static VirtualFile findSubdir(@NotNull Project project, @NotNull final String name) throws ExecutionException {
    for (VirtualFile vf : sortByName(project.getBaseDir().getChildren())) {
      if (vf.getName().startsWith(name) && vf.isDirectory()) {
        return vf;
      }
    }
    // If no prefix match exists, a free name is chosen; this throws when all 1000 candidates are
    // taken.
    final String hackName = findName(project.getBaseDir(), name, "");
    if (hackName == null) {
      throw new ExecutionException("Can not create helpers directory locally");
    }
    // Creating a directory through the virtual file system has to run inside a write command; the
    // new directory comes back through the Result.
    return new WriteCommandAction<VirtualFile>(project) {
      @Override
      protected void run(@NotNull final Result<VirtualFile> result) throws Throwable {
        result.setResult(project.getBaseDir().createChildDirectory(this, hackName));
      }
    }.execute().getResultObject();
  }

  /**
   * Sorts the given array in place and returns that same array; String.compareTo is
   * case-sensitive, so "Zeta" sorts before "alpha".
   */
  static VirtualFile[] sortByName(VirtualFile[] children) {
    Arrays.sort(children, (o1, o2) -> o1.getName().compareTo(o2.getName()));
    return children;
  }

  /**
   * Tries baseName+ext first, then baseName1+ext up to baseName999+ext, and returns the first name
   * with no existing child, or null if all 1000 exist; for "start" and ".sh" with start.sh present
   * the result is start1.sh.
   */
  static String findName(@NotNull VirtualFile base, @NotNull String baseName, @NotNull String extensionWithDot) {
    for (int i = 0; i < 1000; i++) {
      String name = baseName +
                    (i == 0 ? "" : String.valueOf(i)) +
                    extensionWithDot;
      if (base.findChild(name) == null) {
        return name;
      }
    }
    return null;
  }


  /**
   * Writes template text into a directory as a file, reusing an existing file whose content is
   * identical.
   */
  private static class HelperFileCreator {

    @NotNull
    private final String myTemplateName;
    @NotNull
    private final String myTemplateContents;
    /**
     * Stays null until withSubdir sets it; execute falls back to the project base directory.
     */
    private VirtualFile myBase;

    private HelperFileCreator(@NotNull String templateName, @NotNull String templateContents) {
      myTemplateName = templateName;
      myTemplateContents = templateContents;
    }

    public HelperFileCreator withSubdir(@NotNull VirtualFile dir) {
      myBase = dir;
      return this;
    }

    /**
     * Splits the template name at its last dot, so "start.sh" gives "start" and "sh"; a name with
     * no dot or only a leading dot (idx 0) has no extension.
     */
    public File execute(@NotNull Project project) throws ExecutionException {
      myBase = myBase == null ? project.getBaseDir() : myBase;
      int idx = myTemplateName.lastIndexOf('.');
      String name = idx > 0 ? myTemplateName.substring(0, idx) : myTemplateName;
      String extension = idx > 0 ? myTemplateName.substring(idx + 1) : "";
      try {
        // check if the file is there already
        VirtualFile[] children = sortByName(myBase.getChildren());
        for (VirtualFile child : children) {
          if (child.getName().startsWith(name)) {
            if (myTemplateContents.equals(FileUtil.loadFile(new File(child.getPath())))) {
              return new File(child.getPath());
            }
          }
        }
        // Reached only when no existing file matches; the template is written as UTF-8 bytes under
        // the next free name.
        return createUtilFile(
          name,
          extension,
          new ByteArrayInputStream(myTemplateContents.getBytes(CharsetToolkit.UTF8_CHARSET))
        );
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }

    /**
     * Returns null when findName finds no free name; the input stream is closed in finally whether
     * writing succeeds or fails.
     */
    private File createUtilFile(@NotNull String baseName, @NotNull String extension, @NotNull InputStream is) throws ExecutionException {
      try {
        String name = findName(myBase, baseName, extension.isEmpty() ? "" : '.' + extension);
        if (name == null) {
          return null;
        }
        File file = new File(myBase.getPath(), name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
          FileUtil.copy(is, fos);
        }
        return file;
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
      finally {
        try {
          is.close();
        }
        catch (IOException ignore) {
        }
      }
    }
  }


  /**
   * Session for one Docker run. Helper files are created when it is constructed, and the container
   * is started in createProcessHandler.
   */
  private static class MyRuntimeSessionHelper implements RuntimeSessionHelper {

    public static final String DOCKERFILE = "JetBrains.Dockerfile";
    public static final String SHELL = "start.sh";
    private static final String JB_DIR = "JetBrainsHelpers";
    /**
     * Key of the project-level property that remembers the temp directory used for mapping
     * node_modules.
     */
    private static final String NODE_MODULES_MAP_FOLDER = "NodeJS.Docker.Node.modules.map.folder";
    /**
     * 60 seconds in milliseconds, 60000: the wait before the single retry of an image build.
     */
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(60);

    @NotNull
    private final Project myProject;
    @NotNull
    private final ParametersWorker myParametersWorker;
    @NotNull
    private final NodeJsRunConfiguration myRunConfiguration;
    private final NodeJSDockerRunner.DockerInputParameters myDockerInputParameters;
    @Nullable
    private File myLocalDockerFile;
    @Nullable
    private File myLocalShellFile;
    private final boolean myGenerateImage;

    private VirtualFile myPackageJson;
    private DockerFileTransfer myFileTransfer;

    public MyRuntimeSessionHelper(@NotNull Project project,
                                  @NotNull ParametersWorker parametersWorker,
                                  @NotNull NodeJsRunConfiguration runConfiguration,
                                  boolean isDebug, @NotNull NodeFileTransfer fileTransfer) throws ExecutionException {
      myProject = project;
      myParametersWorker = parametersWorker;
      myRunConfiguration = runConfiguration;
      myGenerateImage = NodeJSDockerRunConfigurationExtension.isGenerateImage(myRunConfiguration);
      myDockerInputParameters = new NodeJSDockerRunner.DockerInputParameters(myProject, myRunConfiguration,
                                                                             parametersWorker.getDockerCredentialsHolder());

      // Helper files are created here, so a failure to write them surfaces as an
      // ExecutionException before any process is started.
      createHelperFilesUnderProjectRoot();
      // Only a Docker file transfer is kept, because it gets the running container attached after
      // launch.
      if (fileTransfer instanceof DockerFileTransfer) {
        myFileTransfer = (DockerFileTransfer)fileTransfer;
      }
    }

    @Nullable
    @Override
    public String getDebugHost() {
      return myDockerInputParameters.myDockerHost;
    }

    @Override
    public String configureAppFilePath(File localUsualPath, String workingDirectory, NodeJSRuntimeSession executionSession)
      throws ExecutionException {
      return null;
    }

    /**
     * With image generation, a cancellable modal task adds the hardcoded binding and, when both
     * helper files exist, builds the image and runs the script as the interpreter; otherwise it
     * falls back to the configured image. Without generation the configured image is used
     * directly.
     */
    @Override
    public ProcessHandler createProcessHandler(GeneralCommandLine commandLine, int debugPort, List<Integer> localPorts)
      throws ExecutionException {

      NodeJSDockerRunner runner = new NodeJSDockerRunner(myDockerInputParameters);

      if (myGenerateImage) {
        UsageTrigger.trigger("node.js.docker.generated.run");
        boolean result = ProgressManager.getInstance().runProcessWithProgressSynchronously(
          (ThrowableComputable<Boolean, ExecutionException>)() -> {
            ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
            if (indicator != null) indicator.setIndeterminate(true);
            DockerVolumeBindingImpl hardcodeDockerVolumeMapping = NodeJSRunDockerContainerSettingsEditor.createHardcodedBinding(myProject);
            runner.addVolumeMapping(hardcodeDockerVolumeMapping);
            if (myLocalDockerFile != null && myLocalShellFile != null) {
              String nodeModules = findNodeModules();
              // Passing true as firstTime allows one retry when the image id cannot be retrieved.
              runner.withImage(buildNewImage(myDockerInputParameters.myDockerRuntime, true));
              // The Dockerfile's COPY step has already put the script into the image, so the local
              // copy is deleted; the Dockerfile stays on disk.
              if (myLocalShellFile != null) {
                FileUtil.delete(myLocalShellFile);
              }
              // Done only when a node_modules directory exists next to the package.json found
              // during construction.
              if (nodeModules != null) {
                try {
                  runner.addTmpVolumeMapping(nodeModules, getTmpMappingPathForNodeModules(), myProject);
                }
                catch (IOException e) {
                  throw new ExecutionException(e);
                }
              }
              // The interpreter becomes the script inside the image, which copies node_modules and
              // then runs the real interpreter with the original arguments.
              runner.withRemoteInterpreter(new StringBuilder().append("/tmp/project_modules/").append(SHELL).toString());
            }
            else {
              runner.withImage(myParametersWorker.getDockerCredentialsHolder().getImageName());
            }
            return true;
          },
          "Building Project Image", true, myProject);
        // runProcessWithProgressSynchronously returns false when the user cancels the progress
        // dialog.
        if (!result) {
          throw new ProcessCanceledException();
        }
      }
      else {
        UsageTrigger.trigger("node.js.docker.custom.run");
        runner.withImage(myParametersWorker.getDockerCredentialsHolder().getImageName());
      }

      DockerExecProcess applicationRuntime = runner.execute(commandLine, localPorts);
      // Attaching the container lets the file transfer reach the running application.
      if (myFileTransfer != null) {
        myFileTransfer.setContainer(applicationRuntime.getApplicationRuntime());
      }
      return new KillableColoredProcessHandler(applicationRuntime, commandLine.getCommandLineString());
    }

    /**
     * Reuses the stored path while it is still a directory. Otherwise it creates a new temp
     * directory under the IDE temp path when that path is inside the user home, and under the user
     * home if not; for example, /tmp/ide outside /home/u gives a directory under /home/u. The path
     * is saved so later runs reuse it.
     */
    @NotNull
    private String getTmpMappingPathForNodeModules() throws IOException {
      PropertiesComponent instance = PropertiesComponent.getInstance(myProject);
      String path = instance.getValue(NODE_MODULES_MAP_FOLDER);
      if (path == null || !new File(path).isDirectory()) {
        File temp = new File(PathManager.getTempPath());
        File home = new File(SystemProperties.getUserHome());
        File parent = FileUtil.isAncestor(home, temp, false) ? temp : home;
        File dir = FileUtil.createTempDirectory(parent, "node_modules", null, true);
        path = dir.getAbsolutePath();
        instance.setValue(NODE_MODULES_MAP_FOLDER, path);
      }
      return path;
    }

    /**
     * Looks only beside the package.json found during construction; returns null when there is no
     * package.json or no node_modules next to it.
     */
    @Nullable
    private String findNodeModules() {
      VirtualFile packageJson = myPackageJson;
      if (packageJson != null) {
        VirtualFile parent = packageJson.getParent();
        VirtualFile nodeModules = parent.findChild("node_modules");
        if (nodeModules != null) {
          return nodeModules.getPath();
        }
      }
      return null;
    }

    /**
     * Tags the image with the project name lowercased and sanitized as a file name. A failure is
     * retried once, after waiting TIMEOUT, only on the first attempt and only when the message
     * means the image id could not be retrieved; any other failure, or a failed retry, becomes an
     * ExecutionException.
     */
    private String buildNewImage(RemoteDockerRuntime dockerRuntime, boolean firstTime) throws ExecutionException {
      String tag = FileUtil.sanitizeFileName(StringUtil.toLowerCase(myProject.getName()));
      try {
        assert myLocalDockerFile != null;
        DockerAgentBuildImageConfig config = new DockerAgentBuildImageConfig(tag, myLocalDockerFile, false);
        RemoteDockerApplicationRuntime applicationRuntime = RemoteDockerApplicationRuntime.create(dockerRuntime, config);
        return applicationRuntime.getAgentApplication().getImageId();
      }
      catch (ServerRuntimeException e) {
        LOG.info(e);
        if (!firstTime || !DockerUtil.isCanNotRetrieveImageIdCause(e.getMessage())) {
          throw new ExecutionException("Problem during building project image: " + e.getMessage(), e);
        }

        LOG.info(String.format("Doing the second attempt to build image '%s'", tag));
        try {
          Thread.sleep(TIMEOUT);
        }
        catch (InterruptedException ex) {
          // An interrupt during the wait is rethrown unchecked and ends the build.
          throw new RuntimeException(ex);
        }

        return buildNewImage(dockerRuntime, false);
      }
    }

    /**
     * Does nothing unless image generation is on. Without a package.json no helper files are made,
     * and createProcessHandler then uses the configured image.
     */
    private void createHelperFilesUnderProjectRoot() throws ExecutionException {
      try {
        if (!myGenerateImage) {
          return;
        }
        VirtualFile packageJson = findPackageJson();
        myPackageJson = packageJson;
        if (packageJson == null) {
          return;
        }
        // The script is written before the Dockerfile because the Dockerfile text needs the
        // script's actual file name, which can be start1.sh when start.sh holds other content.
        String shellScriptContents = createShellScriptContents();
        myLocalShellFile = new HelperFileCreator(SHELL, shellScriptContents).execute(myProject);
        FileUtil.setExecutableAttribute(myLocalShellFile.getAbsolutePath(), true);
        if (myLocalShellFile == null) {
          throw new ExecutionException("Can not create " + SHELL);
        }
        String contents = createDockerfileContents();
        myLocalDockerFile = new HelperFileCreator(DOCKERFILE, contents).execute(myProject);
        if (myLocalDockerFile == null) {
          throw new ExecutionException("Can not create " + DOCKERFILE);
        }
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }

    /**
     * The image starts from the configured image and installs dependencies from package.json into
     * /tmp/project_modules at build time. The script is copied there under the fixed name
     * start.sh, whatever its local name is.
     */
    private String createDockerfileContents() throws ExecutionException {
      assert myLocalShellFile != null;
      return new StringBuilder()
        .append("# Created by ").append(ApplicationNamesInfo.getInstance().getFullProductName())
        .append("\nFROM ").append(myParametersWorker.getDockerCredentialsHolder().getImageName())
        .append("\nWORKDIR /tmp/project_modules")
        .append("\nCOPY package.json /tmp/project_modules/package.json")
        .append("\nRUN npm install .")
        .append("\nCOPY ").append(myLocalShellFile.getName()).append(" /tmp/project_modules/")
        .append(SHELL).toString();
    }

    /**
     * The script copies the node_modules built into the image into /opt/project, following
     * symlinks. If that fails it runs npm install there with --no-bin-links, then runs the
     * interpreter path from the SDK data with all arguments passed through "$@".
     */
    private String createShellScriptContents() {
      return new StringBuilder()
        .append("#!/bin/sh")
        .append("\n# Created by ").append(ApplicationNamesInfo.getInstance().getFullProductName())
        .append("\ncp -r -L /tmp/project_modules/node_modules ").append("/opt/project").append(" || ")
        .append("(echo 'Can not copy node_modules from image, installing locally' && npm --no-bin-links install .)")
        .append("\n")
        .append(myDockerInputParameters.mySdkAdditionalData.getInterpreterPath()).append(" \"$@\"")
        .toString();
    }

    /**
     * The working directory must resolve in the refreshed file system or an ExecutionException is
     * thrown. package.json is looked for there first, then in the project base directory when that
     * differs, and null means neither has one.
     */
    private VirtualFile findPackageJson() throws ExecutionException {
      //get workingDirectory virtual file
      File ioWorkingDirectory = new File(myRunConfiguration.getWorkingDirectory());
      VirtualFile vfWorkingDirectory = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(ioWorkingDirectory);
      if (vfWorkingDirectory == null) {
        throw new ExecutionException("Can not find working directory: " + ioWorkingDirectory.getPath());
      }
      // find package.json
      VirtualFile packageJson = vfWorkingDirectory.findChild("package.json");
      if (packageJson == null && !FileUtil.filesEqual(ioWorkingDirectory, new File(myProject.getBasePath()))) {
        // look at the root if not found
        packageJson = myProject.getBaseDir().findChild("package.json");
      }
      return packageJson;
    }
  }

  /**
   * Resolves the configuration's interpreter once. The SDK data and credentials stay null when the
   * path is blank, the interpreter is not remote, or the manager throws, and callers treat a null
   * credentials holder as not applicable.
   */
  static class ParametersWorker {
    private final Project myProject;
    private RemoteSdkAdditionalData mySdkAdditionalData;
    private DockerCredentialsHolder myDockerCredentialsHolder;
    private PathMappingSettings myMappings;

    public ParametersWorker(@NotNull NodeJsRunConfiguration configuration) {
      myProject = configuration.getProject();
      String rawExePath = configuration.getRawExePath();
      if (StringUtil.isEmptyOrSpaces(rawExePath)) {
        return;
      }

      NodeJsInterpreterRef interpreterRef = NodeJsInterpreterRef.create(rawExePath);
      NodeJsInterpreter interpreter = interpreterRef.resolveWithoutAliases();
      NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(interpreter);
      if (remoteInterpreter == null) {
        return;
      }
      try {
        final NodeJSRemoteInterpreterManager remoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();
        assert remoteInterpreterManager != null;
        mySdkAdditionalData = remoteInterpreterManager.getRemoteSdkAdditionalData(myProject, rawExePath);
        myDockerCredentialsHolder = DockerCredentialsHolder.tryGetDockerCredentials(mySdkAdditionalData);
      }
      catch (ExecutionException e) {
      }
    }

    /**
     * Built on first call and cached, so changes a caller makes to the returned settings, such as
     * the mapping added in overrideFileTransfer, are seen by every later call.
     */
    public PathMappingSettings getMappings() throws ExecutionException {
      if (null != myMappings) {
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
