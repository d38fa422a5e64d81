/*
 * Reports remote Node.js interpreters as remote SDKs for the JavaScript language, collecting them
 * from the remote interpreter manager by id. Interpreters whose data cannot be resolved are left
 * out.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkUsagesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSRemoteSdkUsagesProvider extends RemoteSdkUsagesProvider {
  @Nullable
  @Override
  public Language getLanguage() {
    return JavascriptLanguage.INSTANCE;
  }

  @Override
  public @NotNull List<RemoteSdkAdditionalData> getRemoteSdks(@Nullable Project project) {
    // Any non-null project gets an empty list; interpreters are collected only for the call
    // without a project.
    if (project != null) {
      return ContainerUtil.emptyList();
    }
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    if (manager == null) {
      return ContainerUtil.emptyList();
    }
    Collection<String> interpreters = manager.getRemoteInterpreters();
    List<RemoteSdkAdditionalData> result = new ArrayList<>();
    // Each id is resolved with a null project, and ids that throw are skipped, so the result can
    // be shorter than the id collection.
    for (String interpreterId : interpreters) {
      try {
        result.add(manager.getRemoteSdkAdditionalData(null, interpreterId));
      }
      catch (ExecutionException ignored) {
      }
    }
    return result;
  }
}
