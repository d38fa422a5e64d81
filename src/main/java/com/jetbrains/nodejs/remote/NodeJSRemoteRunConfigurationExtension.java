/*
 * Lets Node.js run configurations run through a remote interpreter when the selected interpreter
 * is remote and its connection type is web deployment, SSH host or Vagrant. getRemoteData is the
 * common gate: file transfer, mapping checks and remote session creation each start from it and
 * return null or skip their work when it yields nothing. A nested settings editor shows a
 * path-mappings field that follows interpreter changes reported through the listener registered in
 * its constructor. Any error the field reports is kept until the editor is applied, when it is
 * raised as a warning.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationExtension;
import com.jetbrains.nodejs.run.NodeJSRuntimeSession;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSRemoteRunConfigurationExtension extends NodeJSRunConfigurationExtension {
  @Override
  protected boolean showEditorInMainPage(@NotNull NodeJsRunConfiguration runConfiguration) {
    return true;
  }

  @Override
  protected @Nullable SettingsEditor<NodeJsRunConfiguration> createEditor(@NotNull NodeJsRunConfiguration configuration,
                                                                         @NotNull Consumer<NodeJsInterpreterChangeListener> listenerRegistrar) {
    return new RemoteMappingsEditor(configuration, listenerRegistrar);
  }

  @Nullable
  @Override
  public NodeFileTransfer overrideFileTransfer(@NotNull NodeJsRunConfiguration configuration) throws ExecutionException {
    // A null result means no transfer override, which is the case for local interpreters and for
    // unsupported remote connection types.
    RemoteSdkAdditionalData data = getRemoteData(configuration);
    if (data != null) {
      NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
      assert manager != null;
      return manager.getFileTransfer(configuration.getProject(), data);
    }
    return null;
  }

  @Nullable
  private static RemoteSdkAdditionalData getRemoteData(@NotNull NodeJsRunConfiguration configuration) {
    // tryCast gives null for an interpreter that is not a NodeJsRemoteInterpreter, which ends the
    // lookup at once.
    NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(configuration.getInterpreter());
    if (remoteInterpreter == null) return null;
    // An ExecutionException while resolving the remote data is swallowed, so the interpreter is
    // then handled exactly like one with no usable remote data.
    try {
      NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
      assert manager != null;
      RemoteSdkAdditionalData data = manager.getRemoteSdkAdditionalData(configuration.getProject(), remoteInterpreter.getRemoteUrl());
      // Only these three connection types count as remote here; any other type falls through to
      // the null return below.
      if (CredentialsType.WEB_DEPLOYMENT.equals(data.getRemoteConnectionType())
          || CredentialsType.SSH_HOST.equals(data.getRemoteConnectionType())
          || CredentialsType.VAGRANT.equals(data.getRemoteConnectionType())
      ) {
        return data;
      }
    } catch (ExecutionException ignored) {
    }
    return null;
  }

  @Override
  public void checkConfiguration(@NotNull NodeJsRunConfiguration runConfiguration, String nodePath) throws RuntimeConfigurationException {
    // The node path is not used; validation depends only on the configuration's interpreter.
    checkConfiguration(runConfiguration);
  }

  @Override
  public void checkConfiguration(@NotNull NodeJsRunConfiguration configuration) throws RuntimeConfigurationException {
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    // The manager is checked before the interpreter kind, so a missing remote plugin is reported
    // as an error even for configurations with a local interpreter.
    if (manager == null) {
      throw new RuntimeConfigurationError(NodeJSRemoteInterpreterManager.noRemoteNodeInterpreterPluginMessage());
    }
    else {
      RemoteSdkAdditionalData data = getRemoteData(configuration);
      if (data != null) {
        try {
          PathMappingSettings settings = manager.setupMappings(configuration.getProject(), data);
          // A remote interpreter with no path mappings is rejected, because without them local
          // files cannot be matched to remote paths.
          if (settings.isEmpty()) {
            throw new RuntimeConfigurationError("Path mappings for selected interpreter are not set.");
          }
        }
        catch (ExecutionException e) {
          // The failure is reported with the exception's message attached.
          throw new RuntimeConfigurationError("Error during checking remote mappings: " + e.getMessage());
        }
      }
    }
  }

  @Override
  public boolean isApplicableFor(@NotNull NodeJsRunConfiguration configuration) {
    // Applies to every configuration; whether anything remote happens is decided later by
    // getRemoteData.
    return true;
  }

  @Override
  public boolean isEnabledFor(@NotNull NodeJsRunConfiguration applicableConfiguration, @Nullable RunnerSettings runnerSettings) {
    return true;
  }

  @Override
  protected @Nullable NodeJSRuntimeSession createLocalRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                                    @NotNull ExecutionEnvironment environment) {
    // Contributes no local session.
    return null;
  }

  @Override
  protected @Nullable NodeJSRuntimeSession createRemoteRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                                     @NotNull ExecutionEnvironment environment,
                                                                     @NotNull NodeFileTransfer fileTransfer) {
    // The fileTransfer argument is not used; the remote data is resolved again from the
    // configuration.
    RemoteSdkAdditionalData data = getRemoteData(runConfiguration);
    if (data != null) {
      // requireNonNull cannot fail here, because getRemoteData returns non-null only after tryCast
      // produced a remote interpreter.
      return createRemoteRuntimeSession(runConfiguration, Objects.requireNonNull(NodeJsRemoteInterpreter.tryCast(runConfiguration.getInterpreter())));
    }
    return null;
  }
  @NotNull
  private NodeJSRuntimeSession createRemoteRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                          @NotNull NodeJsRemoteInterpreter interpreter) {
    // The session hands the command line, interpreter and debug ports to the manager; the debug
    // configurator is not passed on.
    return new NodeJSRuntimeSession() {
      @Override
      public ProcessHandler createProcessHandler(GeneralCommandLine commandLine,
                                                 @Nullable CommandLineDebugConfigurator customizer,
                                                 List<Integer> portsList) throws ExecutionException {
        try {
          NodeJSRemoteInterpreterManager instance = NodeJSRemoteInterpreterManager.getInstance();
          assert instance != null;
          return instance.createProcessHandler(runConfiguration.getProject(), commandLine, interpreter, portsList);
        }
        catch (InterruptedException e) {
          // Interruption is wrapped so it fits the ExecutionException signature of
          // createProcessHandler.
          throw new ExecutionException(e);
        }
      }
    };
  }


  private static class RemoteMappingsEditor extends SettingsEditor<NodeJsRunConfiguration> {
    private final NodeJsRunConfiguration myConfiguration;
    /**
     * Last error reported by the mappings field; cleared whenever the interpreter changes and
     * thrown as a warning by applyEditorTo.
     */
    private String myDelayedRemoteProblem;
    private Disposable myDisposable;
    private TextFieldWithBrowseButton myRemoteMappingsField;
    private JBLabel myRemoteMappingsLabel;
    private Consumer<NodeJsInterpreter> myInterpreterPathConsumer;

    RemoteMappingsEditor(NodeJsRunConfiguration configuration, Consumer<NodeJsInterpreterChangeListener> listenerRegistrar) {
      myConfiguration = configuration;
      listenerRegistrar.consume(new NodeJsInterpreterChangeListener() {
        @Override
        public void interpreterChanged(@Nullable NodeJsInterpreter newInterpreter) {
          // The listener can fire before createEditor has built the field, so only the stored
          // problem is reset in that case.
          myDelayedRemoteProblem = null;
          if (myRemoteMappingsField != null && myInterpreterPathConsumer != null) {
            myInterpreterPathConsumer.consume(newInterpreter);
            // updateInterpreter may change the field's visibility, and the label is kept in step
            // with it.
            myRemoteMappingsLabel.setVisible(myRemoteMappingsField.isVisible());
            fireEditorStateChanged();
          }
        }
      });
    }

    @Override
    protected void resetEditorFrom(@NotNull NodeJsRunConfiguration s) {
    }

    @Override
    protected void applyEditorTo(@NotNull NodeJsRunConfiguration s) throws ConfigurationException {
      if (myDelayedRemoteProblem != null) {
        throw new RuntimeConfigurationWarning(myDelayedRemoteProblem);
      }
    }

    @Override
    protected @NotNull JComponent createEditor() {
      NodeJSRemoteInterpreterManager remoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();
      myRemoteMappingsLabel = new JBLabel("Path Mappings:");
      // Empty disposable that serves as parent for resources the mappings field registers;
      // disposeEditor releases it.
      myDisposable = new Disposable() {
        @Override
        public void dispose() {
        }
      };
      assert remoteInterpreterManager != null;
      NodePathMappingsFieldPeer peer =
        NodeRemoteInterpreterUtil.createRemoteMappingsField(
          myConfiguration.getProject(), myDisposable, error -> {
            myDelayedRemoteProblem = error;
            fireEditorStateChanged();
          });
      myRemoteMappingsField = peer.getMappingsFieldWithBrowseButton();
      myInterpreterPathConsumer = peer::updateInterpreter;

      FormBuilder formBuilder = new FormBuilder();
      formBuilder.addLabeledComponent(myRemoteMappingsLabel, myRemoteMappingsField);
      return formBuilder.getPanel();
    }

    @Override
    protected void disposeEditor() {
      super.disposeEditor();
      // Null when createEditor never ran, in which case nothing was registered to dispose.
      if (myDisposable != null) {
        Disposer.dispose(myDisposable);
      }
    }
  }
}
