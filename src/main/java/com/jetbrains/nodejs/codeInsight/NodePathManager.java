/*
 * Finds the directories named in NODE_PATH for a project and caches them as VirtualFile objects.
 * The value comes from the default Node.js run configuration's environment when that sets
 * NODE_PATH, otherwise from the process environment. Relative entries are resolved against the
 * configuration's working directory or the project base path. The list is built on the first
 * getNodePaths call and kept until dropCache clears it.
 */
package com.jetbrains.nodejs.codeInsight;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.intellij.javascript.nodejs.NodePathSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePathManager {
  private static final String NODE_PATH = "NODE_PATH";
  private final Project myProject;

  /**
   * Null means not yet computed; volatile makes a list stored by one thread visible to others,
   * though concurrent first calls may each build one.
   */
  private volatile List<VirtualFile> myNodePathDirs;

  public NodePathManager(@NotNull Project project) {
    myProject = project;
  }

  public void dropCache() {
    myNodePathDirs = null;
  }

  @NotNull
  public List<VirtualFile> getNodePaths() {
    if (myNodePathDirs == null) {
      final NodeJsRunConfiguration defaultConfiguration = NodeJsRunConfiguration.getDefaultRunConfiguration(myProject);
      String nodePathEnvVarValue = null;
      String workingDirPath = null;
      if (defaultConfiguration != null) {
        nodePathEnvVarValue = defaultConfiguration.getEnvs().get(NODE_PATH);
        workingDirPath = defaultConfiguration.getWorkingDirectory();
      }

      // A run configuration that defines NODE_PATH, even as a blank value, takes precedence over
      // the process environment.
      if (nodePathEnvVarValue == null) {
        nodePathEnvVarValue = EnvironmentUtil.getValue(NODE_PATH);
      }

      // A blank working directory falls back to the project base path; if that is null too,
      // parsing returns an empty list.
      if (StringUtil.isEmptyOrSpaces(workingDirPath)) {
        workingDirPath = myProject.getBasePath();
      }

      final List<File> nodePathIoFiles = parsePathsFromNodePathEnvVariable(nodePathEnvVarValue, workingDirPath);
      myNodePathDirs = NodePathSettings.toVirtualFiles(nodePathIoFiles);
    }
    return myNodePathDirs;
  }

  @NotNull
  private static List<File> parsePathsFromNodePathEnvVariable(@Nullable String nodePathEnvVariable, @Nullable String workingDirPath) {
    // Missing or blank inputs give an empty list rather than an error.
    if (nodePathEnvVariable == null || workingDirPath == null) {
      return Collections.emptyList();
    }
    if (StringUtil.isEmptyOrSpaces(nodePathEnvVariable) || StringUtil.isEmptyOrSpaces(workingDirPath)) {
      return Collections.emptyList();
    }
    // Ex: NODE_PATH ~/.node_modules/:~/.node_libraries
    final Iterable<String> res = Splitter.on(SystemInfo.isWindows ? ';' : ':').split(nodePathEnvVariable);
    // Entries were split on ';' on Windows and ':' elsewhere; the working directory must be an
    // absolute, existing directory, or no entry is used, not even an absolute one.
    final File workingDir = new File(workingDirPath);
    if (!(workingDir.isAbsolute() && workingDir.isDirectory())) {
      return Collections.emptyList();
    }
    List<File> dirs = Lists.newArrayList();
    for (String dirPath : res) {
      // Empty pieces from "a::b" or a trailing separator are skipped; e.g. "lib:/opt/mods" with
      // working directory /home/p yields /home/p/lib and /opt/mods, each kept only if it is an
      // existing directory.
      if (StringUtil.isNotEmpty(dirPath)) {
        File dir = new File(dirPath);
        if (!dir.isAbsolute()) {
          dir = new File(workingDirPath, dirPath);
        }
        if (dir.isDirectory()) {
          dirs.add(dir);
        }
      }
    }
    return dirs;
  }

}
