/*
 * Keeps a remote mappings field in step with the interpreter chosen in an editor.
 * updateInterpreter looks up the interpreter's remote SDK data and points the field at that
 * connection's server, or clears and hides the field when there is no such data. A lookup error
 * goes to the error consumer and also hides the field.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.Consumer;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows the mappings of a remote interpreter's server; for other interpreters the field is hidden. */
final class NodePathMappingsFieldPeerImpl implements NodePathMappingsFieldPeer {
  private final RemoteMappingsField myField;
  private final Project myProject;
  private final Consumer<String> myErrorConsumer;

  NodePathMappingsFieldPeerImpl(@NotNull RemoteMappingsField field, @NotNull Project project, @NotNull Consumer<String> errorConsumer) {
    myField = field;
    myProject = project;
    myErrorConsumer = errorConsumer;
  }

  @Override
  public @NotNull TextFieldWithBrowseButton getMappingsFieldWithBrowseButton() {
    return myField.getField();
  }

  @Override
  public void updateInterpreter(@Nullable NodeJsInterpreter interpreter) {
    try {
      // The data is null for an interpreter that is not remote, and also when no interpreter is
      // chosen.
      NodeJSRemoteSdkAdditionalData data = NodeRemoteInterpreterUtil.findRemoteSdkAdditionalData(myProject, interpreter);
      if (data == null) {
        myField.clearAndHide();
      }
      else {
        // The field receives only the id of the interpreter's connection credentials, so switching
        // to an interpreter on another connection changes the id passed here.
        myField.updateServerId(data.connectionCredentials().getId());
      }
    }
    catch (ExecutionException e) {
      myErrorConsumer.consume(e.getMessage());
      // After a failure the field is cleared, so mappings from the previously chosen interpreter
      // don't stay visible.
      myField.clearAndHide();
    }
  }
}
