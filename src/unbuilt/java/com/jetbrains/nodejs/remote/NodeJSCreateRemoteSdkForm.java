/*
 * Dialog form for creating a Node.js remote SDK on top of the shared remote SDK form. Messages
 * come from NodeJSBundle, and only Node.js credentials contributions are offered. Validation adds
 * the deployment form's check after the base check. If the base class yields no SDK data, the data
 * is built from the entered interpreter path. The temporary files path is always hidden.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FilteringIterator;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkForm;
import com.jetbrains.plugins.remotesdk.ui.RemoteSdkEditorContainer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSCreateRemoteSdkForm extends CreateRemoteSdkForm<NodeJSRemoteSdkAdditionalData> {
  private static final BundleAccessor BUNDLE_ACCESSOR = new BundleAccessor() {
    @NotNull
    @Override
    public String message(@NotNull String messageKey, Object @NotNull ... parameters) {
      return NodeJSBundle.message(messageKey, parameters);
    }

    @Nullable
    @Override
    public String messageOrNull(@NotNull String messageKey, Object @NotNull ... parameters) {
      return NodeJSBundle.messageOrNull(messageKey, parameters);
    }
  };

  public NodeJSCreateRemoteSdkForm(@Nullable Project project, @NotNull RemoteSdkEditorContainer dialog) {
    // An empty runnable is passed as the base form's callback, so that hook does nothing here.
    super(project, dialog, EmptyRunnable.INSTANCE, BUNDLE_ACCESSOR);
  }

  @NotNull
  @Override
  protected NodeJSRemoteSdkAdditionalData doCreateSdkData(@NotNull String path) {
    return new NodeJSRemoteSdkAdditionalData(path);
  }

  @Override
  public String getValidationError() {
    String error = super.getValidationError();
    // A non-blank base error takes priority; the deployment form is consulted only when the base
    // check passes and deployment is selected.
    if (!StringUtil.isEmptyOrSpaces(error)) {
      return error;
    }
    if (myDeploymentRadio.isSelected()) {
      return myDeploymentForm.getValidationError();
    }
    return null;
  }

  @Override
  protected NodeJSRemoteSdkAdditionalData createSdkDataInner() {
    NodeJSRemoteSdkAdditionalData data = super.createSdkDataInner();
    // Fallback for when the base class produces no data: build it directly from the interpreter
    // path.
    return data != null ? data : doCreateSdkData(getInterpreterPath());
  }

  @Override
  protected @NotNull List<CredentialsLanguageContribution> getContributions() {
    // Keeps only the registered contributions that are NodeJSCredentialsContribution instances.
    return ContainerUtil.filter(CredentialsLanguageContribution.EP_NAME.getExtensions(),
                                FilteringIterator.instanceOf(NodeJSCredentialsContribution.class));
  }

  @Override
  protected void setTempFilesPathVisible(boolean visible) {
    // The requested visibility is ignored, so the temp files path field stays hidden.
    super.setTempFilesPathVisible(false);
  }
}
