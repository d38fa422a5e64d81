/*
 * Finds the directories listed in NODE_PATH for a project and caches them until dropCache is
 * called. The value comes from the environment of the default Node.js run configuration, or else
 * from the IDE process environment. Relative entries resolve against that configuration's working
 * directory, or against the project base path when it has none.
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
import com.jetbrains.nodejs.run.NodeJSRunConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePathManager {
  private static final String NODE_PATH = "NODE_PATH";

  private final Project myProject;
  /**
   * Null means not yet computed; volatile so that a value set by one thread, or the reset in
   * dropCache, is seen by other threads.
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
      NodeJSRunConfiguration defaultConfiguration = NodeJSRunConfiguration.getDefaultRunConfiguration(myProject);
      String nodePathStr = null;
      String workingDirPath = null;
      if (defaultConfiguration != null) {
        nodePathStr = defaultConfiguration.getEnvs().get(NODE_PATH);
        workingDirPath = defaultConfiguration.getWorkingDirectory();
      }
      // The process environment is read only when the configuration has no NODE_PATH key; an empty
      // value there is kept and yields no directories.
      if (nodePathStr == null) {
        nodePathStr = EnvironmentUtil.getValue(NODE_PATH);
      }
      if (StringUtil.isEmptyOrSpaces(workingDirPath)) {
        workingDirPath = myProject.getBasePath();
      }
      List<File> nodePathIoFiles = parsePathsFromNodePathEnvVariable(nodePathStr, workingDirPath);
      myNodePathDirs = NodePathSettings.toVirtualFiles(nodePathIoFiles);
    }
    return myNodePathDirs;
  }

  @NotNull
  private static List<File> parsePathsFromNodePathEnvVariable(@Nullable String nodePath, @Nullable String workingDirPath) {
    if (nodePath == null || workingDirPath == null) {
      return Collections.emptyList();
    }
    if (StringUtil.isEmptyOrSpaces(nodePath) || StringUtil.isEmptyOrSpaces(workingDirPath)) {
      return Collections.emptyList();
    }
    // Entries are split on the platform path separator: "/opt/lib::shared" on Linux with working
    // directory /work gives /opt/lib and /work/shared, and the empty middle entry is skipped. Only
    // entries that are existing directories are kept.
    Iterable<String> res = Splitter.on(SystemInfo.isWindows ? ';' : ':').split(nodePath);
    File workingDir = new File(workingDirPath);
    // A relative or missing working directory discards the whole list, absolute entries included.
    if (!workingDir.isAbsolute() || !workingDir.isDirectory()) {
      return Collections.emptyList();
    }

    List<File> dirs = Lists.newArrayList();
    for (String dirPath : res) {
      if (StringUtil.isEmpty(dirPath)) {
        continue;
      }
      File dir = new File(dirPath);
      if (!dir.isAbsolute()) {
        dir = new File(workingDirPath, dirPath);
      }
      if (dir.isDirectory()) {
        dirs.add(dir);
      }
    }
    return dirs;
  }
}
