/*
 * Every host callback filters the registered extensions down to those applicable to the profile
 * and calls them in registration order. createLaunchSession chooses which extension's session runs
 * the configuration and whether a file transfer goes with it. RuntimeSessionLaunch then rewrites
 * the command line for the remote machine before it hands it to that session. Listeners that the
 * editors register while they are built are told the interpreter on every reset of the composite
 * editor.
 */
package com.jetbrains.nodejs.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile;
import com.intellij.javascript.nodejs.execution.runConfiguration.AbstractNodeRunConfigurationExtension;
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationLaunchSession;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.options.CompositeSettingsEditor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.nodejs.execution.NodeCommandLineStateKt;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.jetbrains.nodejs.remote.NodeJSRemoteSdkAdditionalData;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Applies the extensions registered under NodeJS.runConfigurationExtension to Node.js run configurations; it is itself registered as
 * the host's Node.js run configuration extension, so the host applies them with its own. A run on a remote interpreter goes through
 * the first extension that gives a runtime session for it: the command line is mapped with the file transfer that the first extension
 * overriding it gives (else the remote interpreter manager's), the interpreter's node runs it, and the debug ports in its options are
 * opened.
 */
public final class NodeJSRunConfigurationExtensionsManager extends AbstractNodeRunConfigurationExtension {
  /**
   * Only a NodeJsRunConfiguration takes these extensions; any other profile gets an empty list,
   * which makes the manager not applicable to it. The extension list is read again on every call.
   */
  private static List<NodeJSRunConfigurationExtension> applicable(AbstractNodeTargetRunProfile profile) {
    return profile instanceof NodeJsRunConfiguration configuration
           ? NodeJSRunConfigurationExtension.EP_NAME.getExtensionList().stream().filter(e -> e.isApplicableFor(configuration)).toList()
           : List.of();
  }

  @Override
  public boolean isApplicableFor(AbstractNodeTargetRunProfile configuration) {
    return !applicable(configuration).isEmpty();
  }

  @Override
  public void checkConfiguration(AbstractNodeTargetRunProfile profile) throws RuntimeConfigurationException {
    for (NodeJSRunConfigurationExtension extension : applicable(profile)) {
      // The casts hold because applicable gives an empty list for any other profile type, so the
      // loop body never runs for one.
      extension.checkConfiguration((NodeJsRunConfiguration)profile, ((NodeJsRunConfiguration)profile).getRawExePath());
    }
  }

  @Override
  public void readExternal(AbstractNodeTargetRunProfile profile, Element element) {
    for (NodeJSRunConfigurationExtension extension : applicable(profile)) {
      try {
        // When one extension fails to read its data, that extension is skipped, so the others and
        // the configuration still load.
        extension.readExternal((NodeJsRunConfiguration)profile, element);
      }
      catch (InvalidDataException ignored) {
      }
    }
  }

  @Override
  public void writeExternal(AbstractNodeTargetRunProfile profile, Element element) {
    for (NodeJSRunConfigurationExtension extension : applicable(profile)) {
      extension.writeExternal((NodeJsRunConfiguration)profile, element);
    }
  }

  /** The extensions' editors, one under another; they hear of the configuration's interpreter when they are reset. */
  @Override
  @SuppressWarnings("unchecked")
  public <P extends AbstractNodeTargetRunProfile> SettingsEditor<P> createEditor(P configuration) {
    NodeJsRunConfiguration runConfiguration = (NodeJsRunConfiguration)configuration;
    List<NodeJsInterpreterChangeListener> listeners = new ArrayList<>();
    List<SettingsEditor<P>> editors = new ArrayList<>();
    for (NodeJSRunConfigurationExtension extension : applicable(configuration)) {
      // The getter calls getInterpreter on each use, so it follows the configuration.
      // listeners::add lets an editor register for interpreter changes.
      SettingsEditor<NodeJsRunConfiguration> editor = extension.createEditor(runConfiguration, runConfiguration::getInterpreter, listeners::add);
      if (editor != null) {
        editors.add((SettingsEditor<P>)editor);
      }
    }
    // Holds only the editors that are not null; it is empty when no extension gives one.
    return new CompositeSettingsEditor<>(editors) {
      @Override
      protected void resetEditorFrom(P settings) {
        super.resetEditorFrom(settings);
        // Runs after the sub-editors are reset, so listeners see the interpreter of the settings
        // just loaded.
        listeners.forEach(listener -> listener.interpreterChanged(settings.getInterpreter()));
      }
    };
  }

  @Override
  public NodeRunConfigurationLaunchSession createLaunchSession(AbstractNodeTargetRunProfile profile, ExecutionEnvironment environment)
    throws ExecutionException {
    NodeJsRunConfiguration configuration = (NodeJsRunConfiguration)profile;
    // The runner settings go to isEnabledFor, so an extension may take part in some runs of a
    // configuration and not in others.
    List<NodeJSRunConfigurationExtension> extensions =
      applicable(profile).stream().filter(e -> e.isEnabledFor(configuration, environment.getRunnerSettings())).toList();
    // A null here means the interpreter is local. The first extension that gives a local session
    // runs it, and the command line keeps its local paths and executable, since there is no
    // transfer.
    NodeJsRemoteInterpreter interpreter = NodeJsRemoteInterpreter.tryCast(configuration.getInterpreter());
    if (interpreter == null) {
      for (NodeJSRunConfigurationExtension extension : extensions) {
        NodeJSRuntimeSession session = extension.createLocalRuntimeSession(configuration, environment);
        if (session != null) {
          return new RuntimeSessionLaunch(session, null, null);
        }
      }
      return null;
    }
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    NodeJSRemoteSdkAdditionalData data = manager.getRemoteSdkAdditionalData(configuration.getProject(), interpreter);
    NodeFileTransfer fileTransfer = null;
    for (NodeJSRunConfigurationExtension extension : extensions) {
      // Keeps the first override that is not null, and later extensions are not asked. For
      // example, extensions A (null), B (T1) and C (T2) give T1, and C's overrideFileTransfer is
      // never called.
      fileTransfer = fileTransfer != null ? fileTransfer : extension.overrideFileTransfer(configuration);
    }
    if (fileTransfer == null) {
      // With no override, the interpreter manager builds the transfer from the interpreter data.
      fileTransfer = manager.getFileTransfer(configuration.getProject(), data);
    }
    for (NodeJSRunConfigurationExtension extension : extensions) {
      NodeJSRuntimeSession session = extension.createRemoteRuntimeSession(configuration, environment, fileTransfer);
      if (session != null) {
        // The transfer and the interpreter path go with the session, so startProcess can map the
        // command line for the remote machine.
        return new RuntimeSessionLaunch(session, fileTransfer, data.getInterpreterPath());
      }
    }
    return null;
  }

  /**
   * Starts the command line through the chosen session. For a local session the transfer and the
   * interpreter path are null, and the command line passes through untouched.
   */
  private static final class RuntimeSessionLaunch extends NodeRunConfigurationLaunchSession {
    private final NodeJSRuntimeSession mySession;
    private final NodeFileTransfer myFileTransfer;
    private final String myInterpreterPath;

    private RuntimeSessionLaunch(NodeJSRuntimeSession session, NodeFileTransfer fileTransfer, String interpreterPath) {
      mySession = session;
      myFileTransfer = fileTransfer;
      myInterpreterPath = interpreterPath;
    }

    @Override
    public ProcessHandler startProcess(GeneralCommandLine commandLine) throws ExecutionException {
      // Filled from the debug-port arguments. It stays empty without a transfer, which
      // RuntimeSessionHelper turns into port -1.
      List<Integer> ports = new ArrayList<>();
      if (myFileTransfer != null) {
        // Copied before clearAll, because the list is rebuilt from this copy.
        List<String> parameters = new ArrayList<>(commandLine.getParametersList().getList());
        commandLine.getParametersList().clearAll();
        for (String parameter : parameters) {
          // Every parameter goes through the mappings, options included; one that no mapping
          // covers is added unchanged.
          commandLine.addParameter(myFileTransfer.getRemotePath(parameter));
          // The port is read from the original local parameter. For example, a parameter whose
          // match has 9229 in group 1 adds port 9229.
          Matcher debugPort = NodeCommandLineStateKt.getDEBUG_PORT_ARG().toPattern().matcher(parameter);
          if (debugPort.find()) {
            ports.add(Integer.parseInt(debugPort.group(1)));
          }
        }
        if (commandLine.getWorkDirectory() != null) {
          // toSystemIndependentName turns back slashes into '/' before mapping, since File.getPath
          // gives back slashes on Windows.
          commandLine.setWorkDirectory(myFileTransfer.getRemotePath(FileUtil.toSystemIndependentName(commandLine.getWorkDirectory().getPath())));
        }
        // The local executable is replaced with the interpreter's path on its own machine.
        commandLine.setExePath(myInterpreterPath);
      }
      // No debug configurator is passed; the session learns of debugging only through the ports.
      return mySession.createProcessHandler(commandLine, null, ports);
    }
  }
}
