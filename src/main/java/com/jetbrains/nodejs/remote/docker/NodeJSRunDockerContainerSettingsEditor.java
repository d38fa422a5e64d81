/*
 * Provides the settings panel where a user views and edits Docker container settings for a Node.js
 * run configuration that uses a remote interpreter. The editor keeps a working copy of the
 * container settings. resetEditorFrom loads it from the configuration's copyable user data, the
 * browse button edits a clone of it in a dialog, and applyEditorTo writes it back with the
 * non-editable bindings removed. While "Auto configure" is selected, the working copy also holds a
 * fixed, non-editable binding of the project base path to /opt/project. The controls are visible
 * only when the interpreter's remote data resolves to a known Docker server. The listener and
 * reset paths use the components that createEditor builds, so createEditor must run before them.
 */
package com.jetbrains.nodejs.remote.docker;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerInterpreterContainerSettingsEditorDialog;
import com.intellij.execution.ExecutionException;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Consumer;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSRunDockerContainerSettingsEditor<P extends NodeJsRunConfiguration> extends SettingsEditor<P> {
  @NotNull private final Project myProject;

  private TextFieldWithBrowseButton myDockerContainerSettingsField;
  private JBLabel mySettingsLabel;
  /**
   * Working copy shown in the field. It is replaced on reset, on dialog OK and when the checkbox
   * is cleared, and it may hold the hardcoded binding that applyEditorTo removes.
   */
  private DockerContainerSettings myContainerSettings;
  /**
   * Server resolved from the current interpreter's remote data and handed to the settings dialog;
   * it is null when resolution fails, and the controls are then hidden.
   */
  private RemoteServer<?> myCurrentServer;
  private JBCheckBox myGenerateCheckbox;
  private JBLabel myExplainingImageLabel;

  public NodeJSRunDockerContainerSettingsEditor(final NodeJsRunConfiguration config,
                                                Consumer<NodeJsInterpreterChangeListener> interpreterChangedSubscriber) {
    myProject = config.getProject();
    // A null interpreter hides the controls and a remote interpreter re-resolves the server; any
    // other interpreter leaves visibility as it was.
    interpreterChangedSubscriber.consume(new NodeJsInterpreterChangeListener() {
      @Override
      public void interpreterChanged(@Nullable NodeJsInterpreter newInterpreter) {
        if (newInterpreter == null) {
          setEnabled(false);
        }
        else if (newInterpreter instanceof NodeJsRemoteInterpreter) {
          resetFromData(((NodeJsRemoteInterpreter)newInterpreter).getRemoteUrl());
        }
      }
    });
    // Starts with an empty version-1 settings object so the browse action has something to clone
    // before any reset.
    myContainerSettings = createSettings();
  }

  @Override
  protected void resetEditorFrom(@NotNull P config) {
    DockerContainerSettings dockerContainerSettings = config.getCopyableUserData(DockerContainerSettings.KEY);
    Boolean isGenerate = config.getCopyableUserData(NodeJSDockerUtil.GENERATE_IMAGE);
    // The stored flag may be absent; null and FALSE both clear the checkbox.
    myGenerateCheckbox.setSelected(Boolean.TRUE.equals(isGenerate));

    // Cloning stops panel edits from changing the configuration's stored settings until
    // applyEditorTo runs.
    myContainerSettings = dockerContainerSettings == null ? createSettings() : dockerContainerSettings.clone();
    if (Boolean.TRUE.equals(isGenerate)) {
      addHardcodedMappings();
    }

    // The raw exe path is passed as the remote interpreter data used to look up the Docker server.
    resetFromData(config.getRawExePath());
  }

  @NotNull
  private static DockerContainerSettings createSettings() {
    DockerContainerSettings settings = new DockerContainerSettings();
    settings.setVersion(1);
    return settings;
  }

  /**
   * Returns early at the first non-editable binding it finds, so repeated resets or checkbox
   * toggles add the project binding at most once.
   */
  private void addHardcodedMappings() {
    for (DockerVolumeBindingImpl volumeBinding : myContainerSettings.getVolumeBindings()) {
      if (!volumeBinding.isEditable()) return;
    }
    DockerVolumeBindingImpl binding = createHardcodedBinding(myProject);
    myContainerSettings.getVolumeBindings().add(binding);
  }

  @NotNull
  public static DockerVolumeBindingImpl createHardcodedBinding(@NotNull Project project) {
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    binding.setHostPath(FileUtil.toSystemDependentName(StringUtil.notNullize(project.getBasePath())));
    binding.setContainerPath("/opt/project");
    binding.setEditable(false);
    return binding;
  }

  private void resetFromData(String remoteData) {
    myCurrentServer = tryGetServer(remoteData);
    if (myCurrentServer == null) {
      setEnabled(false);
    }
    else {
      setEnabled(true);
      // The text field is read-only and only shows the settings rendered as a CLI string.
      myDockerContainerSettingsField.setText(DockerContainerSettings.settingsToCli(myContainerSettings));
    }
  }

  private void setEnabled(boolean enabled) {
    mySettingsLabel.setVisible(enabled);
    myDockerContainerSettingsField.setVisible(enabled);
    myGenerateCheckbox.setVisible(enabled);
    myExplainingImageLabel.setVisible(enabled);
  }

  @Nullable
  private RemoteServer<?> tryGetServer(String remoteData) {
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    assert manager != null;

    try {
      RemoteSdkAdditionalData data = manager.getRemoteSdkAdditionalData(myProject, remoteData);

      DockerCredentialsHolder dockerCredentialsHolder = DockerCredentialsHolder.tryGetDockerCredentials(data);
      if (dockerCredentialsHolder == null) return null;
      String accountName = dockerCredentialsHolder.getAccountName();
      if (!StringUtil.isNotEmpty(accountName)) {
        return null;
      }
      return RemoteServersManager.getInstance().findByName(accountName, DockerCloudType.getInstance());
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Override
  protected void applyEditorTo(@NotNull P configuration) {
    // The stored settings never include the hardcoded binding; resetEditorFrom adds it again when
    // the generate flag is TRUE.
    configuration.putCopyableUserData(DockerContainerSettings.KEY, filterOutHardcodedMappings());
    configuration.putCopyableUserData(NodeJSDockerUtil.GENERATE_IMAGE, myGenerateCheckbox.isSelected());
  }

  @NotNull
  private DockerContainerSettings filterOutHardcodedMappings() {
    DockerContainerSettings settings = createSettings();
    myContainerSettings.copyTo(settings);
    Iterator<DockerVolumeBindingImpl> iterator = settings.getVolumeBindings().iterator();
    while (iterator.hasNext()) {
      DockerVolumeBindingImpl mapping = iterator.next();
      if (!mapping.isEditable()) {
        iterator.remove();
      }
    }
    return settings;
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();

    myGenerateCheckbox = new JBCheckBox("Auto configure");

    String helpText = "Inside Docker container: install packages from package.json, map sources to volume";
    myGenerateCheckbox.setToolTipText(helpText);
    myGenerateCheckbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clearing the box swaps in a filtered copy and selecting it adds the binding; in both
        // cases the field text is refreshed afterwards.
        if (!myGenerateCheckbox.isSelected()) {
          myContainerSettings = filterOutHardcodedMappings();
        }
        else {
          addHardcodedMappings();
        }
        myDockerContainerSettingsField.setText(DockerContainerSettings.settingsToCli(myContainerSettings));
      }
    });

    myExplainingImageLabel = new JBLabel(helpText);
    myExplainingImageLabel.setForeground(UIUtil.getInactiveTextColor());
    myExplainingImageLabel.setBorder(JBUI.Borders.empty(0, 10, 5, 0));

    mySettingsLabel = new JBLabel("Docker container settings:");
    assert manager != null;
    myDockerContainerSettingsField = new TextFieldWithBrowseButton();
    myDockerContainerSettingsField.getTextField().setEditable(false);
    myDockerContainerSettingsField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog edits a clone, so Cancel discards its changes and only OK replaces the
        // working copy.
        DockerContainerSettings container = myContainerSettings.clone();
        DockerInterpreterContainerSettingsEditorDialog myDialog =
          new DockerInterpreterContainerSettingsEditorDialog(myProject, myCurrentServer, container);
        if (myDialog.showAndGet()) {
          myContainerSettings = container;
          myDockerContainerSettingsField.setText(DockerContainerSettings.settingsToCli(myContainerSettings));
        }
      }
    });

    FormBuilder builder = new FormBuilder();
    builder.addLabeledComponent(mySettingsLabel, myDockerContainerSettingsField);
    builder.addComponent(myGenerateCheckbox);
    builder.addComponent(myExplainingImageLabel);
    return builder.getPanel();
  }
}
