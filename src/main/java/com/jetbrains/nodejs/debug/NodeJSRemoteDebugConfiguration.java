/*
 * Describes a remote-attach Node.js configuration. Host and port live in a nested bean that is
 * written as one child element of the saved configuration, while the worker-process flag lives
 * outside that bean and is not saved by readExternal or writeExternal. It launches nothing:
 * createState returns null, so the runner only connects to host:port, and the worker flag later
 * shapes how NodeJSDebugProcess sets breakpoints and handles disconnects.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.MockCommandLineState;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSRemoteDebugConfiguration extends RunConfigurationBase implements RunConfigurationWithSuppressedDefaultRunAction, NodeJSDebuggableConfiguration {
  @SuppressWarnings("SpellCheckingInspection")
  private static final String STATE_TAG_NAME = "node-js-remote-debug";

  /**
   * Replaced as a whole on read and on clone. Setters write straight into it.
   */
  private NodeJSRemoteDebugState state = new NodeJSRemoteDebugState();
  /**
   * Read by NodeJSDebugProcess: when true, breakpoint setup waits for the first suspend, and the
   * run tab is removed after a disconnect.
   */
  private boolean myNodeWorkerProcess = false;

  public NodeJSRemoteDebugConfiguration(final Project project, final ConfigurationFactory factory) {
    super(project, factory, "NodeJS");
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new NodeJSRemoteDebugSettingsEditor();
  }

  @Override
  public String getHost() {
    return state.host;
  }

  public int getPort() {
    return state.port;
  }

  @Override
  public int computeDebugPort() {
    // The debug port is exactly the configured port; nothing is allocated.
    return getPort();
  }

  public boolean isNodeWorkerProcess() {
    return myNodeWorkerProcess;
  }

  public void setNodeWorkerProcess(boolean nodeWorkerProcess) {
    myNodeWorkerProcess = nodeWorkerProcess;
  }

  @Override
  public RunConfiguration clone() {
    // A fresh bean with copied fields stops the clone and the original from sharing one state
    // object through the superclass copy.
    final NodeJSRemoteDebugConfiguration clone = (NodeJSRemoteDebugConfiguration) super.clone();

    clone.state = new NodeJSRemoteDebugState();
    XmlSerializerUtil.copyBean(state, clone.state);
    return clone;
  }

  @NotNull
  @Override
  public NodeJSFileFinder createFileFinder() {
    return new NodeJSFileFinder(getProject());
  }

  public void setPort(int port) {
    state.port = port;
  }

  public void setHost(String host) {
    state.host = host;
  }

  /**
   * Gives the platform a placeholder state; BaseNodeJsRunner ignores the state it receives and
   * calls createState instead.
   */
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    return new MockCommandLineState(env);
  }

  @Nullable
  @Override
  public RunProfileState createState(@NotNull ExecutionEnvironment env, final int debugPort) throws ExecutionException {
    return null;
  }

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    state = new NodeJSRemoteDebugState();
    Element stateElement = element.getChild(STATE_TAG_NAME);
    if (stateElement != null) {
      XmlSerializer.deserializeInto(state, stateElement);
    }
  }

  @Override
  public void writeExternal(Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Fields still at their defaults are omitted, and a null result adds no child element.
    Element stateElement = XmlSerializer.serialize(state, new SkipDefaultValuesSerializationFilters());
    if (stateElement != null) {
      element.addContent(stateElement);
    }
  }

  /**
   * Performs no checks, so any host and port pass validation.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
  }

  @SuppressWarnings("WeakerAccess")
  @Tag(STATE_TAG_NAME)
  public static class NodeJSRemoteDebugState {
    @Attribute("host")
    public String host = "127.0.0.1";

    @Attribute("debug-port")
    public int port = 5858;
  }
}
