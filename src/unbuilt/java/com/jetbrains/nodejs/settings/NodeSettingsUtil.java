/*
 * Keeps the Node.js interpreter path and its last known version in application-level
 * PropertiesComponent storage, and caches the path as a NodeSettings in a volatile field.
 * getSettings fills the cache lazily from the stored path; when that is empty it uses a node found
 * on PATH, and otherwise falls back to "". Both storeSettings overloads write only the path and
 * clear the cache, so the next read rebuilds it. The version lives under its own key and is never
 * cached. Helpers also find npm on PATH, name core-module libraries and open the settings page in
 * one-click mode.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.NodePathSettings;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsUtil {
  /**
   * Windows resolves npm through its npm.cmd launcher; other systems use the plain npm name.
   */
  public static final String NPM_EXE_FILE_BASE_NAME = SystemInfo.isWindows ? "npm.cmd" : "npm";
  private static final String NODEJS_INTERPRETER_PATH = "nodejs_interpreter_path";
  private static final String NODEJS_INTERPRETER_VERSION = "nodejs_interpreter_version";
  /**
   * Null means not yet loaded or invalidated by a store. Volatile makes a reset visible to other
   * threads, though concurrent first reads may each build their own instance.
   */
  private static volatile NodeSettings CURRENT = null;

  private NodeSettingsUtil() {
  }

  public static void storeSettings(@NotNull NodePathSettings settings) {
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    propertiesComponent.setValue(NODEJS_INTERPRETER_PATH, settings.getInterpreterPath());
    // Clearing instead of caching the new value lets PATH detection run again on the next read if
    // the stored path is empty.
    CURRENT = null;
  }

  public static void storeSettings(@NotNull NodeSettings settings) {
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    propertiesComponent.setValue(NODEJS_INTERPRETER_PATH, settings.getInterpreterPath());
    CURRENT = null;
  }

  @NotNull
  public static NodeSettings getSettings() {
    NodeSettings nodeSettings = CURRENT;
    if (nodeSettings != null) {
      return nodeSettings;
    }
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    String interpreterPath = propertiesComponent.getValue(NODEJS_INTERPRETER_PATH);
    // For example, if nothing is stored and node is found at /usr/local/bin/node, that path is
    // used. It is only cached and never written back to the properties.
    if (StringUtil.isEmpty(interpreterPath)) {
      File nodeInterpreterFile = NodeDetectionUtil.findInterpreterInPath();
      if (nodeInterpreterFile != null) {
        interpreterPath = nodeInterpreterFile.getAbsolutePath();
      }
    }
    // "" when neither the stored value nor PATH detection gives a path.
    CURRENT = nodeSettings = new NodeSettings(StringUtil.notNullize(interpreterPath));
    return nodeSettings;
  }

  @Nullable
  public static File guessNpmExecutableFile() {
    return PathEnvironmentVariableUtil.findInPath(NPM_EXE_FILE_BASE_NAME);
  }

  public static String getCoreLibraryName(@NotNull SemVer version) {
    // For example, a raw version of 6.9.1 gives "Node.js v6.9.1 Core Modules".
    return "Node.js v" + version.getRawVersion() + " Core Modules";
  }

  public static void showDialog(@NotNull Project project, @Nullable VirtualFile requestor) {
    // The true flag opens the page in one-click mode, which fits the dialog to the path once it is
    // shown.
    ShowSettingsUtil.getInstance().editConfigurable(project, new NodeSettingsConfigurable(project, requestor, true));
  }

  @Nullable
  public static SemVer getConfiguredInterpreterVersion() {
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    String version = propertiesComponent.getValue(NODEJS_INTERPRETER_VERSION);
    // A missing key gives null without trying to parse.
    return version != null ? SemVer.parseFromText(version) : null;
  }

  public static void setConfiguredInterpreterVersion(@Nullable SemVer nodeVersion) {
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    if (nodeVersion == null) {
      // Passing null removes the key, so later reads return null.
      propertiesComponent.unsetValue(NODEJS_INTERPRETER_VERSION);
    }
    else {
      // The parsed form is stored, and getConfiguredInterpreterVersion parses it back.
      propertiesComponent.setValue(NODEJS_INTERPRETER_VERSION, nodeVersion.getParsedVersion());
    }
  }
}
