/*
 * Holds the settings of a Node.js interpreter reached over a remote connection, split between a
 * properties holder (interpreter path, helpers path, remote roots, path mappings, status flags)
 * and a connection-credentials wrapper for SSH, Vagrant, web deployment or Docker. Credentials are
 * produced on demand: the global remote interpreter manager supplies a producer, which calls back
 * into createRemoteCredentials to combine connection data with these properties. The SDK id is
 * derived from the wrapper id and the interpreter path, so it follows changes to either. save and
 * load write and read both parts and a version attribute on one XML element.
 */
package com.jetbrains.nodejs.remote;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.NodeJSRemoteSdkCredentials;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.DockerCredentialsHolder;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkConnectionAcceptor;
import com.intellij.remote.RemoteSdkCredentialsBuilder;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkPropertiesHolder;
import com.intellij.remote.VagrantBasedCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSRemoteSdkAdditionalData implements RemoteSdkAdditionalData<NodeJSRemoteSdkCredentials> {
  /**
   * Passed to the RemoteSdkPropertiesHolder that each constructor builds.
   */
  static final String HELPERS_DIR = ".webstorm_nodejs_helpers";

  /**
   * Connection half of the SDK; its id starts getSdkId and its connection key is returned by
   * getRemoteSdkDataKey.
   */
  private final RemoteConnectionCredentialsWrapper myRemoteConnectionCredentialsWrapper;


  /**
   * XML attribute name used by save and load for the version string.
   */
  private static final String VERSION = "VERSION";

  private final RemoteSdkPropertiesHolder myRemoteSdkProperties;
  /**
   * Kept outside the properties holder, so copyTo, save and load each handle it on its own.
   */
  private String myVersionString;

  /**
   * Leaves the interpreter path unset; clone and load use the path-taking constructor instead.
   */
  public NodeJSRemoteSdkAdditionalData() {
    myRemoteConnectionCredentialsWrapper = new RemoteConnectionCredentialsWrapper();
    myRemoteSdkProperties = new RemoteSdkPropertiesHolder(HELPERS_DIR);
  }

  public NodeJSRemoteSdkAdditionalData(@NotNull String interpreterPath) {
    myRemoteConnectionCredentialsWrapper = new RemoteConnectionCredentialsWrapper();
    myRemoteSdkProperties = new RemoteSdkPropertiesHolder(HELPERS_DIR);
    setInterpreterPath(interpreterPath);
  }

  /**
   * A new producer is requested on every call, not cached. With no manager instance it throws
   * IllegalStateException, so every credentials method below fails that way too. The anonymous
   * function lets the producer turn plain RemoteCredentials into Node credentials tied to this
   * object's properties.
   */
  private RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getProducer() {
    NodeJSRemoteInterpreterManager m = NodeJSRemoteInterpreterManager.getInstance();
    if (m != null) {
      return m.getRemoteSdkCredentialsProducer(new Function<RemoteCredentials, NodeJSRemoteSdkCredentials>() {
        @Override
        public NodeJSRemoteSdkCredentials apply(RemoteCredentials input) {
          return NodeJSRemoteSdkAdditionalData.this.createRemoteCredentials(input);
        }
      }, myRemoteConnectionCredentialsWrapper);
    }
    else {
      throw new IllegalStateException(NodeJSRemoteInterpreterManager.noRemoteNodeInterpreterPluginMessage());
    }
  }

  /**
   * The holder is built from this object's properties holder, then copyCredentials fills in the
   * connection fields taken from data.
   */
  private NodeJSRemoteSdkCredentials createRemoteCredentials(RemoteCredentials data) {
    NodeJSRemoteSdkCredentialsHolder credentialsHolder = new NodeJSRemoteSdkCredentialsHolder(myRemoteSdkProperties);
    RemoteSdkCredentialsBuilder.copyCredentials(data, credentialsHolder);
    return credentialsHolder;
  }

  @Override
  public String getInterpreterPath() {
    return myRemoteSdkProperties.getInterpreterPath();
  }

  public void setInterpreterPath(String interpreterPath) {
    myRemoteSdkProperties.setInterpreterPath(interpreterPath);
  }

  @Override
  public String getHelpersPath() {
    return myRemoteSdkProperties.getHelpersPath();
  }

  public void setHelpersPath(String helpersPath) {
    myRemoteSdkProperties.setHelpersPath(helpersPath);
  }

  public String getDefaultHelpersName() {
    return myRemoteSdkProperties.getDefaultHelpersName();
  }

  public void addRemoteRoot(String remoteRoot) {
    myRemoteSdkProperties.addRemoteRoot(remoteRoot);
  }

  public void clearRemoteRoots() {
    myRemoteSdkProperties.clearRemoteRoots();
  }

  public List<String> getRemoteRoots() {
    return myRemoteSdkProperties.getRemoteRoots();
  }

  public void setRemoteRoots(List<String> remoteRoots) {
    myRemoteSdkProperties.setRemoteRoots(remoteRoots);
  }

  /**
   * The assert is checked only when the JVM runs with assertions enabled.
   */
  @NotNull
  public PathMappingSettings getPathMappings() {
    final PathMappingSettings settings = myRemoteSdkProperties.getPathMappings();
    assert settings != null;
    return settings;
  }

  public void setPathMappings(@Nullable PathMappingSettings pathMappings) {
    myRemoteSdkProperties.setPathMappings(pathMappings);
  }

  public boolean isHelpersVersionChecked() {
    return myRemoteSdkProperties.isHelpersVersionChecked();
  }

  public void setHelpersVersionChecked(boolean helpersVersionChecked) {
    myRemoteSdkProperties.setHelpersVersionChecked(helpersVersionChecked);
  }

  /**
   * Always throws because the id is derived; change the connection or the interpreter path
   * instead.
   */
  public void setSdkId(String sdkId) {
    throw new IllegalStateException("sdkId in this class is constructed based on fields, so it can't be set");
  }

  /**
   * No separator is inserted: a wrapper id "A" and path "/usr/bin/node" give "A/usr/bin/node".
   */
  public String getSdkId() {
    return constructSdkID(myRemoteConnectionCredentialsWrapper, myRemoteSdkProperties);
  }

  // The id is the connection id followed by the interpreter path
  private static String constructSdkID(@NotNull final RemoteConnectionCredentialsWrapper remoteConnectionCredentialsWrapper,
                                       @NotNull final RemoteSdkPropertiesHolder properties) {
    return remoteConnectionCredentialsWrapper.getId() + properties.getInterpreterPath();
  }

  /**
   * Intentionally empty; initialization state is kept by the setInitialized flag in the properties
   * holder.
   */
  public void completeInitialization() {
  }

  public boolean isInitialized() {
    return myRemoteSdkProperties.isInitialized();
  }

  public void setInitialized(boolean initialized) {
    myRemoteSdkProperties.setInitialized(initialized);
  }

  public boolean isValid() {
    return myRemoteSdkProperties.isValid();
  }

  public void setValid(boolean valid) {
    myRemoteSdkProperties.setValid(valid);
  }

  public RemoteConnectionCredentialsWrapper connectionCredentials() {
    return myRemoteConnectionCredentialsWrapper;
  }


  @Override
  public NodeJSRemoteSdkCredentials getRemoteSdkCredentials() throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials();
  }

  @Override
  public NodeJSRemoteSdkCredentials getRemoteSdkCredentials(boolean allowSynchronousInteraction)
    throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(allowSynchronousInteraction);
  }

  /**
   * The project argument is not used; this behaves like the one-argument overload.
   */
  @Override
  public NodeJSRemoteSdkCredentials getRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction)
    throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(allowSynchronousInteraction);
  }

  public void produceRemoteSdkCredentials(boolean allowSynchronousInteraction,
                                          @NotNull Consumer<NodeJSRemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  /**
   * As above, the project is ignored and only the flag and consumer reach the producer.
   */
  public void produceRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction,
                                          Consumer<NodeJSRemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  /**
   * Leaves the synchronous-interaction choice to the producer's own overload.
   */
  public void produceRemoteSdkCredentials(Consumer<NodeJSRemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(remoteSdkCredentialsConsumer);
  }

  /**
   * Built from the connection alone, so two SDKs on one connection with different interpreter
   * paths return the same key.
   */
  public Object getRemoteSdkDataKey() {
    return myRemoteConnectionCredentialsWrapper.getConnectionKey();
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw unknownConnectionType().
   */
  public static IllegalStateException unknownConnectionType() {
    return RemoteConnectionCredentialsWrapper.unknownConnectionType();
  }

  /**
   * The constructor sets the interpreter path, then copyTo overwrites the properties, connection
   * and version on the fresh instance.
   */
  @Override
  public NodeJSRemoteSdkAdditionalData clone() throws CloneNotSupportedException {
    final NodeJSRemoteSdkAdditionalData clone = new NodeJSRemoteSdkAdditionalData(myRemoteSdkProperties.getInterpreterPath());
    copyTo(clone);
    return clone;
  }

  /**
   * Writes into the target's existing holders rather than replacing them, so the target keeps its
   * own holder objects.
   */
  public void copyTo(final NodeJSRemoteSdkAdditionalData clone) {
    clone.setVersionString(myVersionString);
    myRemoteSdkProperties.copyTo(clone.myRemoteSdkProperties);
    myRemoteConnectionCredentialsWrapper.copyTo(clone.myRemoteConnectionCredentialsWrapper);
  }

  /**
   * Both holders and the version share one element, so their attribute names must not clash with
   * VERSION. A null version is written as an empty string.
   */
  public void save(Element rootElement) {
    myRemoteConnectionCredentialsWrapper.save(rootElement);
    myRemoteSdkProperties.save(rootElement);
    rootElement.setAttribute(VERSION, StringUtil.notNullize(getVersionString()));
  }

  /**
   * The interpreter path always comes from fullPath. With a null element only that path is set and
   * the connection stays at its defaults; otherwise a missing VERSION attribute loads as "" rather
   * than null.
   */
  public static NodeJSRemoteSdkAdditionalData load(@Nullable Element element, @NotNull String fullPath) {
    final String interpreterPath = RemoteSdkCredentialsHolder.getInterpreterPathFromFullPath(fullPath);
    final NodeJSRemoteSdkAdditionalData data = new NodeJSRemoteSdkAdditionalData(interpreterPath);

    if (element != null) {
      data.connectionCredentials().loadCredentials(fullPath, element);
      data.myRemoteSdkProperties.load(element);
      data.setVersionString(StringUtil.notNullize(element.getAttributeValue(VERSION)));
    }
    return data;
  }

  /**
   * getSdkId and getRemoteSdkDataKey both read from the wrapper, so their results can change after
   * this or any of the other connection setters below.
   */
  public void setVagrantConnectionType(@NotNull final VagrantBasedCredentialsHolder vagrantBasedCredentials) {
    myRemoteConnectionCredentialsWrapper.setVagrantConnectionType(vagrantBasedCredentials);
  }

  public void setSshCredentials(@NotNull final RemoteCredentialsHolder credentials) {
    myRemoteConnectionCredentialsWrapper.setPlainSshCredentials(credentials);
  }

  public void setDeploymentConnectionType(@NotNull final WebDeploymentCredentialsHolder webDeploymentCredentialsHolder) {
    myRemoteConnectionCredentialsWrapper.setWebDeploymentCredentials(webDeploymentCredentialsHolder);
  }

  public void setDockerConnectionType(@NotNull final DockerCredentialsHolder dockerCredentialsHolder) {
    myRemoteConnectionCredentialsWrapper.setDockerDeploymentCredentials(dockerCredentialsHolder);
  }


  public CredentialsType getRemoteConnectionType() {
    return myRemoteConnectionCredentialsWrapper.getRemoteConnectionType();
  }

  /**
   * The wrapper calls back into the acceptor according to its current connection type.
   */
  public void switchOnConnectionType(@NotNull final RemoteSdkConnectionAcceptor acceptor) {
    myRemoteConnectionCredentialsWrapper.switchType(acceptor);
  }

  /**
   * Null on a new instance until set; after load it is never null.
   */
  public String getVersionString() {
    return myVersionString;
  }

  public void setVersionString(String versionString) {
    myVersionString = versionString;
  }

}
