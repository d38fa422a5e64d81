package com.jetbrains.nodejs.remote;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The path mappings field of a run configuration editor, following the interpreter chosen there. */
public interface NodePathMappingsFieldPeer {
  @NotNull
  TextFieldWithBrowseButton getMappingsFieldWithBrowseButton();

  /**
   * Called when the chosen interpreter changes; the argument may be null.
   */
  void updateInterpreter(@Nullable NodeJsInterpreter interpreter);
}
