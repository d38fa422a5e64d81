package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.text.SemVer;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node.js-specific face of the base remote interpreter manager. getInstance casts the base
 * instance to this type.
 */
public abstract class NodeJSRemoteInterpreterManager extends NodeBaseRemoteInterpreterManager {

  public static @NotNull NodeJSRemoteInterpreterManager getInstance() {
    // Fails fast with a NullPointerException when no instance is registered. It throws
    // ClassCastException if the registered instance is not a NodeJSRemoteInterpreterManager.
    NodeJSRemoteInterpreterManager instance = (NodeJSRemoteInterpreterManager)Objects.requireNonNull(getInstanceBase());
    return instance;
  }

  @Nullable
  @Override
  public abstract SemVer getNodeVersion(@Nullable Project project,
                             @NotNull RemoteCredentials credentials,
                             @NotNull RemoteSdkProperties additionalData) throws RemoteSdkException, InterruptedException;

  @Override
  public abstract @NotNull NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project,
                                                                                    @NotNull NodeJsRemoteInterpreter interpreter)
    throws ExecutionException;

  public abstract @NotNull PathMappingSettings setupMappings(@NotNull Project project,
                                                             @NotNull final NodeJSRemoteSdkAdditionalData remoteSdkAdditionalData)
    throws ExecutionException;

  public abstract void loadFullyCredentials(@NotNull NodeJSRemoteSdkAdditionalData additionalData);
}
