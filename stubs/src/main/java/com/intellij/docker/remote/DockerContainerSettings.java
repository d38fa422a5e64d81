// Stands in for the host IDE's API: how a container is run: volume and port bindings, environment, network; saved as option elements
// (those that differ from the defaults).
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.Key;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DockerContainerSettings implements JDOMExternalizable, Cloneable {
  public static final Key<DockerContainerSettings> KEY = Key.create("DockerContainerSettings");

  private int myVersion;
  private List<DockerVolumeBindingImpl> myVolumeBindings = new ArrayList<>();
  private List<DockerPortBindingImpl> myPortBindings = new ArrayList<>();
  private Map<String, String> myEnvVars = new LinkedHashMap<>();
  private boolean myPublishAllPorts;
  private String myNetworkMode = "";

  /** The project folder bound to /opt/project. */
  public static DockerContainerSettings defaultSettings(Project project) {
    DockerContainerSettings settings = new DockerContainerSettings();
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    binding.setHostPath(project.getBasePath());
    binding.setContainerPath("/opt/project");
    settings.getVolumeBindings().add(binding);
    return settings;
  }

  public void setVersion(int version) {
    myVersion = version;
  }

  public List<DockerVolumeBindingImpl> getVolumeBindings() {
    return myVolumeBindings;
  }

  public List<DockerPortBindingImpl> getPortBindings() {
    return myPortBindings;
  }

  public Map<String, String> getEnvVars() {
    return myEnvVars;
  }

  public boolean isPublishAllPorts() {
    return myPublishAllPorts;
  }

  public void setPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
  }

  /**
   * Always false in this stub, which keeps no network-disabled setting; the host IDE's container
   * settings store this as a setting of their own.
   */
  public boolean isNetworkDisabled() {
    return false;
  }

  public String getNetworkMode() {
    return myNetworkMode;
  }

  /**
   * Always an empty list in this stub, which stores no container links; the host IDE's container
   * settings keep the links that were set.
   */
  public List<String> getLinks() {
    return List.of();
  }

  /**
   * Always an empty list in this stub, which stores no extra host entries; the host IDE's
   * container settings keep the extra hosts that were set.
   */
  public List<String> getExtraHosts() {
    return List.of();
  }

  /** The settings as docker run options, e.g. -v /home/me/app:/opt/project -p 8080:3000 */
  public static String settingsToCli(DockerContainerSettings settings) {
    StringBuilder cli = new StringBuilder();
    for (DockerVolumeBindingImpl binding : settings.myVolumeBindings) {
      cli.append(" -v ").append(DockerVolumeBinding.toText(binding));
    }
    for (DockerPortBindingImpl binding : settings.myPortBindings) {
      cli.append(" -p ").append(DockerPortBinding.toText(binding));
    }
    settings.myEnvVars.forEach((name, value) -> cli.append(" -e ").append(name).append('=').append(value));
    if (settings.myPublishAllPorts) {
      cli.append(" -P");
    }
    if (!settings.myNetworkMode.isEmpty()) {
      cli.append(" --network ").append(settings.myNetworkMode);
    }
    return cli.toString().trim();
  }

  public void copyTo(DockerContainerSettings settings) {
    DockerContainerSettings copy = clone();
    settings.myVersion = copy.myVersion;
    settings.myVolumeBindings = copy.myVolumeBindings;
    settings.myPortBindings = copy.myPortBindings;
    settings.myEnvVars = copy.myEnvVars;
    settings.myPublishAllPorts = copy.myPublishAllPorts;
    settings.myNetworkMode = copy.myNetworkMode;
  }

  @Override
  public DockerContainerSettings clone() {
    Element element = new Element("settings");
    writeExternal(element);
    DockerContainerSettings copy = new DockerContainerSettings();
    copy.readExternal(element);
    return copy;
  }

  /** Writes the options whose values are not the defaults, as the host's serializer does. */
  @Override
  public void writeExternal(Element element) {
    if (myVersion != 0) {
      element.addContent(option("version").setAttribute("value", String.valueOf(myVersion)));
    }
    if (!myVolumeBindings.isEmpty()) {
      Element volumes = option("volumeBindings");
      for (DockerVolumeBindingImpl binding : myVolumeBindings) {
        volumes.addContent(new Element("DockerVolumeBindingImpl").setAttribute("containerPath", binding.getContainerPath())
                             .setAttribute("hostPath", binding.getHostPath()).setAttribute("readOnly", String.valueOf(binding.isReadOnly()))
                             .setAttribute("editable", String.valueOf(binding.isEditable())));
      }
      element.addContent(volumes);
    }
    if (!myPortBindings.isEmpty()) {
      Element ports = option("portBindings");
      for (DockerPortBindingImpl binding : myPortBindings) {
        ports.addContent(new Element("DockerPortBindingImpl").setAttribute("containerPort", String.valueOf(binding.getContainerPort()))
                           .setAttribute("hostPort", String.valueOf(binding.getHostPort())));
      }
      element.addContent(ports);
    }
    if (!myEnvVars.isEmpty()) {
      Element envs = option("envVars");
      myEnvVars.forEach((name, value) -> envs.addContent(new Element("env").setAttribute("name", name).setAttribute("value", value)));
      element.addContent(envs);
    }
    if (myPublishAllPorts) {
      element.addContent(option("publishAllPorts").setAttribute("value", "true"));
    }
    if (!myNetworkMode.isEmpty()) {
      element.addContent(option("networkMode").setAttribute("value", myNetworkMode));
    }
  }

  @Override
  public void readExternal(Element element) {
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      String value = option.getAttributeValue("value");
      switch (option.getAttributeValue("name")) {
        case "version" -> myVersion = Integer.parseInt(value);
        case "publishAllPorts" -> myPublishAllPorts = Boolean.parseBoolean(value);
        case "networkMode" -> myNetworkMode = value;
        case "volumeBindings" -> {
          for (Object item : option.getChildren()) {
            Element volume = (Element)item;
            DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
            binding.setContainerPath(volume.getAttributeValue("containerPath"));
            binding.setHostPath(volume.getAttributeValue("hostPath"));
            binding.setReadOnly(Boolean.parseBoolean(volume.getAttributeValue("readOnly")));
            binding.setEditable(!"false".equals(volume.getAttributeValue("editable")));
            myVolumeBindings.add(binding);
          }
        }
        case "portBindings" -> {
          for (Object item : option.getChildren()) {
            DockerPortBindingImpl binding = new DockerPortBindingImpl();
            binding.setContainerPort(Integer.parseInt(((Element)item).getAttributeValue("containerPort")));
            binding.setHostPort(Integer.parseInt(((Element)item).getAttributeValue("hostPort")));
            myPortBindings.add(binding);
          }
        }
        case "envVars" -> option.getChildren().forEach(item -> myEnvVars.put(((Element)item).getAttributeValue("name"), ((Element)item).getAttributeValue("value")));
        default -> { }
      }
    }
  }

  private static Element option(String name) {
    return new Element("option").setAttribute("name", name);
  }
}
