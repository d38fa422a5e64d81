/*
 * Holds the extra settings of a remote Node.js SDK: the interpreter path, a credentials wrapper
 * for the remote connection, a version string and an earlier SDK id. The SDK id is derived from
 * the credentials id joined with the interpreter path, so it cannot be set directly. Each
 * credential lookup goes through a new producer built on the one shared wrapper. save writes the
 * version, the outdated id and the credentials onto an XML element, and the static load rebuilds
 * an instance from such an element, working out an outdated id when none was stored.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.RemoteSdkPropertiesHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsManager;
import com.jetbrains.plugins.remotesdk.RemoteCredentialsProducer;

import java.util.function.Consumer;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeJSRemoteSdkAdditionalData extends RemoteSdkPropertiesHolder implements RemoteSdkAdditionalData {
  public static final String HELPERS_DIR = ".webstorm_nodejs_helpers";

  private static final String VERSION = "VERSION";
  private static final String OUTDATED_ID = "OUTDATED_ID";

  private final RemoteConnectionCredentialsWrapper myCredentialsWrapper = new RemoteConnectionCredentialsWrapper();

  private String myVersionString;
  private String myOutdatedSdkId; // Used when the part of sdk e.g. interpreterPath is changed

  public NodeJSRemoteSdkAdditionalData(@NotNull final String interpreterPath) {
    super(HELPERS_DIR);
    setInterpreterPath(interpreterPath);
  }

  private RemoteCredentialsProducer getProducer() {
    // A new producer is made on each call and keeps no state of its own, so every lookup sees the
    // current contents of the shared wrapper.
    return new RemoteCredentialsProducer(myCredentialsWrapper);
  }

  @Override
  public void setSdkId(String sdkId) {
    throw new IllegalStateException("sdkId in this class is constructed based on fields, so it can't be set");
  }

  @Override
  public String getSdkId() {
    // Backslashes are turned into forward slashes, so credentials id "abc" and path "dir\node"
    // give "abcdir/node".
    return FileUtil.toSystemIndependentName(myCredentialsWrapper.getId() + getInterpreterPath());
  }

  @Nullable
  @Override
  public String getOutdatedSdkId() {
    return myOutdatedSdkId;
  }

  @Override
  @NotNull
  public RemoteConnectionCredentialsWrapper connectionCredentials() {
    return myCredentialsWrapper;
  }

  @Override
  public RemoteCredentials getRemoteCredentials(@Nullable Project project, boolean allowSynchronousInteraction)
    throws InterruptedException, ExecutionException {
    return getProducer().getRemoteCredentials(project, allowSynchronousInteraction);
  }

  @Override
  public void produceRemoteCredentials(@Nullable Project project,
                                       boolean allowSynchronousInteraction,
                                       @NotNull final Consumer<RemoteCredentials> consumer) {
    getProducer().produceRemoteCredentials(project, allowSynchronousInteraction, consumer);
  }

  @Override
  public Object getRemoteSdkDataKey() {
    return myCredentialsWrapper.getConnectionKey();
  }

  @Override
  public void save(final Element rootElement) {
    super.save(rootElement);
    // Null values are written as empty strings, so both attributes are always present; load turns
    // an empty OUTDATED_ID back into null.
    rootElement.setAttribute(VERSION, StringUtil.notNullize(getVersionString()));
    rootElement.setAttribute(OUTDATED_ID, StringUtil.notNullize(getOutdatedSdkId()));
    myCredentialsWrapper.save(rootElement);
  }

  @NotNull
  public static NodeJSRemoteSdkAdditionalData load(@Nullable Element element, @NotNull String interpreterPath) {
    NodeJSRemoteSdkAdditionalData data =
      new NodeJSRemoteSdkAdditionalData(RemoteSdkProperties.getInterpreterPathFromFullPath(interpreterPath));
    if (element != null) {

      CredentialsManager.getInstance().loadCredentials(interpreterPath, element, data);

      data.myOutdatedSdkId = StringUtil.nullize(element.getAttributeValue(OUTDATED_ID));
      // With no stored outdated id, the id from before the credential updates is recorded. It is
      // cleared again only if the updates leave the id unchanged, so a value is kept only when the
      // id actually moved.
      if (data.myOutdatedSdkId == null) {
        data.myOutdatedSdkId = data.getSdkId();
        CredentialsManager.updateOutdatedSdk(data, null);
        NodeJSRemoteInterpreterManager.getInstance().loadFullyCredentials(data);
        if (data.getSdkId().equals(data.myOutdatedSdkId)) {
          data.myOutdatedSdkId = null;
        }
      }
      // Superclass properties are read from the element only after the credentials step.
      data.load(element);

      // A missing VERSION attribute becomes an empty string rather than null.
      data.setVersionString(StringUtil.notNullize(element.getAttributeValue(VERSION)));
    }
    return data;
  }

  /**
   * The key's type parameter ties the credentials value to the kind of connection it describes.
   */
  public <C> void setCredentials(Key<C> key, C credentials) {
    myCredentialsWrapper.setCredentials(key, credentials);
  }

  @Override
  public CredentialsType<?> getRemoteConnectionType() {
    return myCredentialsWrapper.getRemoteConnectionType();
  }

  public void switchOnConnectionType(CredentialsCase... cases) {
    myCredentialsWrapper.switchType(cases);
  }

  public String getVersionString() {
    return myVersionString;
  }

  public void setVersionString(String versionString) {
    myVersionString = versionString;
  }
}
