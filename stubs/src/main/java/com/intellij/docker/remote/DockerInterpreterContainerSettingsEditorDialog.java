// Stands in for the host IDE's API: a dialog that edits container settings: volume and port bindings (host:container, one a line),
// environment variables (NAME=VALUE, one a line) and publishing all ports.
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.util.ui.FormBuilder;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import java.util.stream.Collectors;

public class DockerInterpreterContainerSettingsEditorDialog extends DialogWrapper {
  private final DockerContainerSettings mySettings;
  private final JTextArea myVolumes = new JTextArea(3, 40);
  private final JTextArea myPorts = new JTextArea(3, 40);
  private final JTextArea myEnvs = new JTextArea(3, 40);
  private final JCheckBox myPublishAll = new JCheckBox("Publish all ports");

  public DockerInterpreterContainerSettingsEditorDialog(Project project, RemoteServer<?> server, DockerContainerSettings settings) {
    super(project);
    mySettings = settings;
    setTitle("Edit Docker Container Settings");
    myVolumes.setName("volumes");
    myPorts.setName("ports");
    myEnvs.setName("environment");
    myVolumes.setText(settings.getVolumeBindings().stream().filter(DockerVolumeBindingImpl::isEditable)
                        .map(b -> b.getHostPath() + ":" + b.getContainerPath()).collect(Collectors.joining("\n")));
    myPorts.setText(settings.getPortBindings().stream().map(DockerPortBinding::toText).collect(Collectors.joining("\n")));
    myEnvs.setText(settings.getEnvVars().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n")));
    myPublishAll.setSelected(settings.isPublishAllPorts());
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new FormBuilder().addLabeledComponent("Volume bindings:", myVolumes).addLabeledComponent("Port bindings:", myPorts)
      .addLabeledComponent("Environment variables:", myEnvs).addLabeledComponent("", myPublishAll).getPanel();
  }

  @Override
  protected void doOKAction() {
    mySettings.getVolumeBindings().removeIf(DockerVolumeBindingImpl::isEditable);
    for (String line : myVolumes.getText().split("\n")) {
      int colon = line.lastIndexOf(':');
      if (colon > 0) {
        DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
        binding.setHostPath(line.substring(0, colon).trim());
        binding.setContainerPath(line.substring(colon + 1).trim());
        mySettings.getVolumeBindings().add(binding);
      }
    }
    mySettings.getPortBindings().clear();
    for (String line : myPorts.getText().split("\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        DockerPortBindingImpl binding = new DockerPortBindingImpl();
        binding.setHostPort(Integer.parseInt(line.substring(0, colon).trim()));
        binding.setContainerPort(Integer.parseInt(line.substring(colon + 1).trim()));
        mySettings.getPortBindings().add(binding);
      }
    }
    mySettings.getEnvVars().clear();
    for (String line : myEnvs.getText().split("\n")) {
      int eq = line.indexOf('=');
      if (eq > 0) {
        mySettings.getEnvVars().put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    }
    mySettings.setPublishAllPorts(myPublishAll.isSelected());
    super.doOKAction();
  }
}
