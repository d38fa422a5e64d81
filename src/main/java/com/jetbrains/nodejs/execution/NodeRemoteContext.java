package com.jetbrains.nodejs.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.jetbrains.nodejs.remote.NodeJSRemoteSdkAdditionalData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A run on a remote interpreter: its manager and data, and its local paths as the interpreter's machine sees them. */
public final class NodeRemoteContext {
  /** What happens when no plug-in manages remote interpreters. */
  public enum NoPluginReaction { exception }

  /**
   * All fields are set once in the constructor.
   */
  private final NodeJSRemoteInterpreterManager myManager;
  private final NodeJSRemoteSdkAdditionalData myData;
  private final PathMappingSettings myMappings;
  private final String myRemoteWorkingDirectory;

  private NodeRemoteContext(NodeJSRemoteInterpreterManager manager, NodeJSRemoteSdkAdditionalData data, PathMappingSettings mappings,
                            @Nullable String workingDirectory) throws ExecutionException {
    myManager = manager;
    myData = data;
    myMappings = mappings;
    // The working directory is mapped eagerly, so a working directory that no mapping holds makes
    // context creation throw. A null working directory stays null.
    myRemoteWorkingDirectory = workingDirectory == null ? null : getMappingFor(workingDirectory);
  }

  /** The context of the remote interpreter with the id (exePath); the working directory is a local one. */
  public static @NotNull NodeRemoteContext createContext(@NotNull Project project, @NotNull String exePath, @Nullable String workingDirectory,
                                                         @NotNull NoPluginReaction reaction) throws ExecutionException {
    // A null instance also fails the instanceof test, so it throws the same no-plugin error.
    if (!(NodeBaseRemoteInterpreterManager.getInstanceBase() instanceof NodeJSRemoteInterpreterManager manager)) {
      throw new ExecutionException(NodeJSRemoteInterpreterManager.noRemoteNodeInterpreterPluginMessage());
    }
    NodeJSRemoteSdkAdditionalData data = manager.getRemoteSdkAdditionalData(project, exePath);
    return new NodeRemoteContext(manager, data, manager.setupMappings(project, data), workingDirectory);
  }

  public @NotNull NodeJSRemoteInterpreterManager getManager() {
    return myManager;
  }

  public @NotNull NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalData() {
    return myData;
  }

  public @Nullable String getRemoteWorkingDirectory() {
    return myRemoteWorkingDirectory;
  }

  /** The local path on the interpreter's machine; an error when no path mapping holds it. */
  public @NotNull String getMappingFor(@NotNull String localPath) throws ExecutionException {
    // Separators are normalized before the check, so "C:\app\main.js" is checked and converted as
    // "C:/app/main.js".
    String path = FileUtil.toSystemIndependentName(localPath);
    // The check runs before the conversion, so an unmapped path throws, with the SDK id and the
    // normalized path in the message.
    if (!myMappings.canReplaceLocal(path)) {
      throw new ExecutionException("No path mapping of " + myData.getSdkId() + " holds " + path);
    }
    return myMappings.convertToRemote(path);
  }
}
