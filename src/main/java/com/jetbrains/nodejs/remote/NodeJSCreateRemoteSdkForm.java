/*
 * Specialises the generic remote SDK form for Node.js interpreters. Its bundle accessor serves two
 * fixed default interpreter paths and takes all other text from NodeJSBundle, and the form builds
 * NodeJSRemoteSdkAdditionalData from the entered interpreter path. Only Node.js credential
 * contributions are offered, and the temp files path field is kept hidden.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ui.BundleAccessor;
import com.intellij.remote.ui.CreateRemoteSdkForm;
import com.intellij.remote.ui.RemoteSdkEditorContainer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FilteringIterator;
import com.jetbrains.nodejs.NodeJSBundle;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class NodeJSCreateRemoteSdkForm extends CreateRemoteSdkForm<NodeJSRemoteSdkAdditionalData> {

  private static final BundleAccessor BUNDLE_ACCESSOR = new BundleAccessor() {
    @NotNull
    @Override
    @Nls
    public String message(@NotNull String key, Object @NotNull ... params) {
      // Two keys get literal default paths, "/usr/bin/node" in general and "node" for Docker;
      // every other key is looked up in NodeJSBundle.
      String nonLocalized = getNonLocalizedMessage(key);
      return nonLocalized != null ? nonLocalized : NodeJSBundle.message(key, params);
    }

    @Nullable
    @Override
    public String messageOrNull(@NotNull String key, Object @NotNull ... params) {
      String nonLocalized = getNonLocalizedMessage(key);
      return nonLocalized != null ? nonLocalized : NodeJSBundle.INSTANCE.messageOrNull(key, params);
    }

    @Nullable
    @NlsSafe
    private static String getNonLocalizedMessage(@NotNull String key) {
      if ("remote.interpreter.default.interpreter.path".equals(key)) {
        return "/usr/bin/node";
      }
      if ("remote.interpreter.docker.default.interpreter.path".equals(key)) {
        return "node";
      }
      return null;
    }
  };

  public NodeJSCreateRemoteSdkForm(@Nullable Project project,
                                   @NotNull RemoteSdkEditorContainer dialog) {
    super(project, dialog, EmptyRunnable.INSTANCE, BUNDLE_ACCESSOR);
  }

  @NotNull
  @Override
  protected NodeJSRemoteSdkAdditionalData doCreateSdkData(@NotNull String interpreterPath) {
    return new NodeJSRemoteSdkAdditionalData(interpreterPath);
  }


  @Override
  protected NodeJSRemoteSdkAdditionalData createSdkDataInner() {
    // The superclass may return null; a fresh data object is then built from the current
    // interpreter path, so callers such as the dialog's SSH check always receive data.
    NodeJSRemoteSdkAdditionalData data = (NodeJSRemoteSdkAdditionalData)super.createSdkDataInner();
    return data == null ? doCreateSdkData(getInterpreterPath()) : data;
  }

  @Override
  protected @NotNull @Unmodifiable List<CredentialsLanguageContribution> getContributions() {
    // Of all registered credential contributions, only instances of NodeJSCredentialsContribution
    // are offered.
    return ContainerUtil.filter(CredentialsLanguageContribution.EP_NAME.getExtensionList(),
                                FilteringIterator.instanceOf(NodeJSCredentialsContribution.class));
  }

  @Override
  protected void setTempFilesPathVisible(boolean visible) {
    // Ignores the requested visibility and always passes false, so the field never appears.
    super.setTempFilesPathVisible(false);
  }
}
