/*
 * Stores Node.js settings as application-level PropertiesComponent values and caches the loaded
 * NodeSettings in a volatile field. getSettings builds the value on first call and caches it,
 * falling back to a node found on PATH when no path is stored. Each storeSettings overload writes
 * its keys and clears the cache, so the next read reloads from the properties. It also provides
 * npm lookup on PATH, the core-library naming rule, the settings dialog opener, and the stored
 * interpreter version.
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
   * On Windows npm is a .cmd script, so the name searched on PATH depends on the platform.
   */
  public static final String NPM_EXE_FILE_BASE_NAME = SystemInfo.isWindows ? "npm.cmd" : "npm";

  public static final boolean INDEX_SUBMODULES_DEFAULT = false;

  private static final String NODEJS_INTERPRETER_PATH = "nodejs_interpreter_path";
  private static final String NODEJS_INDEX_SUBMODULES = "nodejs_index_submodules";
  private static final String NODEJS_INTERPRETER_VERSION = "nodejs_interpreter_version";

  /**
   * The cache is reset to null by each store; getSettings copies it into a local first, so a reset
   * between the check and the return cannot make it return null.
   */
  @Nullable private static volatile NodeSettings CURRENT = null;

  private NodeSettingsUtil() {
  }

  /**
   * Writes only the interpreter path and leaves the stored submodule flag unchanged, but still
   * drops the cache.
   */
  public static void storeSettings(@NotNull NodePathSettings settings) {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    propertiesComponent.setValue(NODEJS_INTERPRETER_PATH, settings.getInterpreterPath());
    CURRENT = null;
  }

  public static void storeSettings(@NotNull NodeSettings settings) {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    propertiesComponent.setValue(NODEJS_INTERPRETER_PATH, settings.getInterpreterPath());
    propertiesComponent.setValue(NODEJS_INDEX_SUBMODULES, Boolean.toString(settings.indexSubModules()));
    CURRENT = null;
  }

  @NotNull
  public static NodeSettings getSettings() {
    final NodeSettings temp = CURRENT;
    if (temp != null)
      return temp;
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    String interpreterPath = propertiesComponent.getValue(NODEJS_INTERPRETER_PATH);
    // When the path is unset or empty, node is detected on PATH; the detected path is cached but
    // not stored, and if none is found the path becomes "" through notNullize.
    if (StringUtil.isEmpty(interpreterPath)) {
      File nodeInterpreterFile = NodeDetectionUtil.findInterpreterInPath();
      if (nodeInterpreterFile != null) interpreterPath = nodeInterpreterFile.getAbsolutePath();
    }
    final boolean indexSubModules = propertiesComponent.getBoolean(NODEJS_INDEX_SUBMODULES, INDEX_SUBMODULES_DEFAULT);
    final NodeSettings settings = new NodeSettings(StringUtil.notNullize(interpreterPath), indexSubModules);
    CURRENT = settings;
    return settings;
  }

  @Nullable
  public static File guessNpmExecutableFile() {
    return PathEnvironmentVariableUtil.findInPath(NPM_EXE_FILE_BASE_NAME);
  }

  /**
   * Example: "4.2.1" gives "Node.js v4.2.1 Core Modules"; NodeCoreSourcesView looks up the library
   * by exactly this name.
   */
  public static String getCoreLibraryName(@NotNull String version) {
    return "Node.js" +
           " v" +
           version +
           " Core Modules";
  }

  public static void showDialog(@NotNull Project project, @Nullable VirtualFile requestor) {
    // Opens the settings page with one-click configuration on.
    ShowSettingsUtil.getInstance().editConfigurable(project, new NodeSettingsConfigurable(project, requestor, true));
  }

  @Nullable
  public static SemVer getConfiguredInterpreterVersion() {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    String value = propertiesComponent.getValue(NODEJS_INTERPRETER_VERSION);
    // Returns whatever SemVer.parseFromText yields for the stored text, which may be null.
    return SemVer.parseFromText(value);
  }

  public static void setConfiguredInterpreterVersion(@Nullable SemVer nodeVersion) {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    // Null removes the key instead of storing empty text; otherwise the parsed version string is
    // stored, the form that getConfiguredInterpreterVersion parses back.
    if (nodeVersion == null) {
      propertiesComponent.unsetValue(NODEJS_INTERPRETER_VERSION);
    }
    else {
      propertiesComponent.setValue(NODEJS_INTERPRETER_VERSION, nodeVersion.getParsedVersion());
    }
  }
}
