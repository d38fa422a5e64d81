/*
 * Collects the settings for a new remote Node.js interpreter through a lazily built form and only
 * closes on OK once a chain of checks passes: the form's own validation, then for SSH-backed
 * credentials a connection test and a background Node version detection, then building the SDK
 * data, then a duplicate check against the remote URLs given to setExistingSdks. Each failing step
 * shows an error dialog through validationFailed and returns without calling super.doOKAction, so
 * the dialog stays open. The version detected by the background task is kept in a field that
 * doOKAction reads afterwards, so detection must run before that read. getData exposes the built
 * data once OK succeeds.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCancelledException;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.ui.RemoteSdkEditorContainer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.SshCredentialsUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateRemoteNodeJSInterpreterDialog extends DialogWrapper implements RemoteSdkEditorContainer {
  private static final Logger LOG = Logger.getInstance(CreateRemoteNodeJSInterpreterDialog.class);

  @NotNull private final Project myProject;
  private NodeJSCreateRemoteSdkForm myForm;
  @NotNull private final List<String> myExistingSdkHomePaths;
  /**
   * Built in doOKAction from the form and set back to null when the new interpreter duplicates an
   * existing one.
   */
  private NodeJSRemoteSdkAdditionalData myData;
  /**
   * Written inside the progress task of detectVersionInBackground; it stays null when detection
   * threw, returned no version or never ran.
   */
  private SemVer myVersion;

  public CreateRemoteNodeJSInterpreterDialog(@NotNull Project project) {
    super(project, true);
    myProject = project;
    myExistingSdkHomePaths = new ArrayList<>();
    setTitle(NodeJSBundle.message("dialog.title.configure.node.js.remote.interpreter"));
    init();
  }

  public void setExistingSdks(final @NotNull List<NodeJsRemoteInterpreter> existingInterpreters) {
    // Only the remote URLs are kept, because doOKAction compares them with the new data's SDK id;
    // each call adds to the list rather than replacing it.
    myExistingSdkHomePaths.addAll(ContainerUtil.map(existingInterpreters, interpreter -> interpreter.getRemoteUrl()));
  }

  /**
   * Returns false and leaves the form untouched when the form does not offer the data's connection
   * type, so the caller can react.
   */
  public boolean reset(@NotNull NodeJSRemoteSdkAdditionalData data) {
    final NodeJSCreateRemoteSdkForm form = getForm();
    if (!form.isConnectionTypeSupported(data.getRemoteConnectionType())) {
      return false;
    }
    form.init(data);
    return true;
  }

  @Override
  protected void doOKAction() {
    // myForm is already set here because init() in the constructor builds the center panel through
    // getForm.
    final String errorMessage = myForm.getValidationError();
    if (!StringUtil.isEmptyOrSpaces(errorMessage)) {
      validationFailed(errorMessage);
      return;
    }
    final String remoteSdkCredentialsErrorMessage;
    // Only credentials that produce SSH SDK credentials get the connection test and version
    // detection; any other kind instead gets a fixed helpers folder name set on the form.
    final boolean isSshInterpreter = SshCredentialsUtil.producesSshSdkCredentials(getForm().createSdkDataInner());
    if (isSshInterpreter) {
      remoteSdkCredentialsErrorMessage = validateUsingRemoteSdkCredentials(myProject, getForm());
    }
    else {
      remoteSdkCredentialsErrorMessage = null;
      getForm().updateHelpersPath(".webstorm_nodejs_helpers");
    }
    if (remoteSdkCredentialsErrorMessage != null) {
      validationFailed(remoteSdkCredentialsErrorMessage);
      return;
    }
    // The data is built again after the connection test, so values the test wrote back through
    // updateModifiedValues are included.
    try {
      myData = (NodeJSRemoteSdkAdditionalData)getForm().createSdkData();
    }
    catch (RemoteSdkException e) {
      validationFailed(e.getMessage());
      LOG.debug("Error creating SDK data", e);
      return;
    }
    // getNodeVersion may return null without throwing; the earlier check then passed with a null
    // message, and this branch is what refuses an SSH interpreter without a version.
    if (isSshInterpreter) {
      if (myVersion != null) {
        myData.setVersionString(myVersion.getRawVersion());
      }
      else {
        validationFailed(NodeJSBundle.message("remote.interpreter.version.detection.cancelled.dialog.message"));
        return;
      }
    }
    // On a match the freshly built data is dropped, so getData returns null after this refusal.
    for (String existingPath : myExistingSdkHomePaths) {
      if (StringUtil.equals(existingPath, myData.getSdkId())) {
        validationFailed(NodeJSBundle.message("remote.interpreter.same.interpreter.already.exists.dialog.message", existingPath));
        myData = null;
        return;
      }
    }
    super.doOKAction();
  }

  @Nls
  @Nullable
  private String validateUsingRemoteSdkCredentials(@NotNull Project project, @NotNull NodeJSCreateRemoteSdkForm form) {
    try {
      final NodeJSRemoteSdkAdditionalData data = (NodeJSRemoteSdkAdditionalData)form.createSdkData();
      final RemoteCredentials credentials = data.getRemoteCredentials(project, true);
      final String title = NodeJSBundle.message("node.remote.connecting.to.remote.host.title", credentials.getHost());
      if (!RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, credentials, data, title,
                                                            sdkProperties -> form.updateModifiedValues(sdkProperties))) {
        return NodeJSBundle.message("remote.interpreter.cannot.connect.to.remote.host.title.message");
      }
      else {
        // The background task can only report errors through this holder; it stays null on
        // success, so returning result.get() means no error.
        final AtomicReference<@Nls String> result = new AtomicReference<>();
        if (detectVersionInBackground(project, credentials, data, result)) {
          return result.get();
        }
        else {
          return NodeJSBundle.message("remote.interpreter.version.detection.cancelled.dialog.message");
        }
      }
    }
    catch (RemoteCancelledException | ProcessCanceledException e) {
      return NodeJSBundle.message("remote.interpreter.connection.cancelled");
    }
    catch (Exception e) {
      LOG.info(e);
      return ExceptionUtil.getMessage(e);
    }
  }

  /**
   * Runs the detection synchronously under a modal, cancellable progress bound to the project; the
   * return value is false when the user cancelled, and the detected version is left in myVersion.
   */
  private boolean detectVersionInBackground(Project project,
                                            RemoteCredentials credentials,
                                            RemoteSdkProperties data,
                                            AtomicReference<@Nls String> result) {
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> {
        final NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
        try {
          myVersion = manager.getNodeVersion(project, credentials, data);
        }
        catch (RemoteSdkException | InterruptedException e) {
          LOG.info(e);
          result.set(ExceptionUtil.getMessage(e));
        }
      },
      NodeJSBundle.message("progress.title.detect.interpreter.version"),
      true,
      myProject
    );
  }

  public NodeJSRemoteSdkAdditionalData getData() {
    return myData;
  }

  /**
   * A null or empty message is replaced by a generic communication error so the error dialog never
   * shows blank text.
   */
  private static void validationFailed(@Nullable @NlsContexts.DialogMessage String errorMessage) {
    if (StringUtil.isEmpty(errorMessage)) {
      errorMessage = NodeJSBundle.message("remote.interpreter.communication.error.dialog.message");
    }
    Messages.showErrorDialog(errorMessage, NodeJSBundle.message("dialog.title.can.t.create.node.js.remote.interpreter"));
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    final JPanel result = new JPanel(new BorderLayout());
    result.add(getForm(), BorderLayout.CENTER);
    return result;
  }

  @NotNull
  private NodeJSCreateRemoteSdkForm getForm() {
    // Created on first use so that createCenterPanel, reset, doOKAction and focus handling all
    // share one form instance.
    if (myForm == null) {
      myForm = new NodeJSCreateRemoteSdkForm(myProject, this);
    }
    return myForm;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return getForm().getPreferredFocusedComponent();
  }

  @Override
  public void updateSize() {
    // Called by the form as its container when its content changes, so the window is re-packed to
    // fit.
    pack();
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // Inline validation is left entirely to the form.
    return getForm().validateRemoteInterpreter();
  }
}
