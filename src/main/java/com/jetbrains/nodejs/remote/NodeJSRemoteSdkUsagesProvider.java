/*
 * Tells the remote SDK framework which credential types the stored Node.js remote interpreters
 * use, under the JavaScript language. It collects them only when no project is given, resolving
 * each interpreter through NodeJSRemoteInterpreterManager.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkUsagesProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NodeJSRemoteSdkUsagesProvider extends RemoteSdkUsagesProvider {
  @Override
  public @NotNull Language getLanguage() {
    return JavascriptLanguage.INSTANCE;
  }

  @Override
  public @NotNull List<@NotNull Class<?>> getRemoteSdkTypes(@Nullable Project project) {
    // A project-scoped query always gets an empty list.
    if (project != null) {
      return ContainerUtil.emptyList();
    }

    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    List<RemoteSdkAdditionalData<?>> adds = new ArrayList<>();
    // Interpreters whose lookup throws are skipped. The project is null here, so the lookup does
    // no deployment or SSH checks and fails only for unknown ids.
    for (NodeJsRemoteInterpreter interpreter : manager.getRemoteInterpreters()) {
      try {
        adds.add(manager.getRemoteSdkAdditionalData(project, interpreter));
      }
      catch (ExecutionException ignored) {}
    }


    // Each entry becomes the runtime class of its connection type; duplicates are kept.
    return ContainerUtil.map(adds, data -> data.getRemoteConnectionType().getClass());
  }
}
