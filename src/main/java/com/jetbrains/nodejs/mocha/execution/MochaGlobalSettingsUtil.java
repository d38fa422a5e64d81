package com.jetbrains.nodejs.mocha.execution;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Node.js interpreter (an application setting) and the mocha package directory (a project setting) that every Mocha
 * configuration runs with. Until one is stored, the interpreter of the Node.js settings and the mocha package installed in
 * the project's node_modules are used.
 */
public final class MochaGlobalSettingsUtil {
  /**
   * The interpreter path is an application-level property, while the mocha directory is stored per
   * project.
   */
  private static final String NODE_INTERPRETER_PATH = "nodejs.mocha.node_interpreter_path";
  private static final String MOCHA_NODE_PACKAGE_DIR = "nodejs.mocha.mocha_node_package_dir";

  private MochaGlobalSettingsUtil() {
  }

  @Nullable
  public static String getNodeInterpreterPath() {
    String path = PropertiesComponent.getInstance().getValue(NODE_INTERPRETER_PATH);
    // A blank stored value falls back to the interpreter of the Node.js settings.
    if (StringUtil.isEmptyOrSpaces(path)) {
      path = NodeSettingsUtil.getSettings().getInterpreterPath();
    }
    // An empty result from either source becomes null.
    return StringUtil.nullize(path);
  }

  public static void storeNodeInterpreterPath(@Nullable String nodeInterpreterPath) {
    // Storing null or an empty string clears the property, so the fallback applies again.
    PropertiesComponent.getInstance().setValue(NODE_INTERPRETER_PATH, StringUtil.nullize(nodeInterpreterPath));
  }

  /**
   * The stored directory, else the mocha package in the node_modules of the requester's directory or the nearest one above
   * it (the project directory when the requester is null); null when there is none.
   */
  @Nullable
  public static String getMochaNodePackageDir(@NotNull Project project, @Nullable VirtualFile requester) {
    String dir = PropertiesComponent.getInstance(project).getValue(MOCHA_NODE_PACKAGE_DIR);
    if (!StringUtil.isEmptyOrSpaces(dir)) {
      return dir;
    }
    List<CompletionModuleInfo> modules = new ArrayList<>();
    NodeModuleSearchUtil.findModulesWithName(modules, "mocha", requester != null ? requester : project.getBaseDir(), NodeSettingsUtil.getSettings(), true);
    // Only the first module found is used, and its path is converted to the platform's separators.
    return modules.isEmpty() ? null : FileUtil.toSystemDependentName(modules.get(0).getVirtualFile().getPath());
  }

  public static void storeMochaPackageDir(@NotNull Project project, @Nullable String mochaPackageDir) {
    // Null or empty clears the stored directory, so the package is searched for again in
    // node_modules.
    PropertiesComponent.getInstance(project).setValue(MOCHA_NODE_PACKAGE_DIR, StringUtil.nullize(mochaPackageDir));
  }
}
