/*
 * Stores MochaRunSettings on a JDOM element and reads them back. Two attributes hold the
 * directories, and EnvironmentVariablesData writes the variables and the pass-parent flag. A write
 * followed by a read gives back the same directories, variables and flag.
 */
package com.jetbrains.nodejs.mocha.execution;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.openapi.util.io.FileUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Saves the options of a Mocha configuration in its element: the directories as attributes (with forward slashes), the
 * environment as the run configurations' environment entries.
 */
public final class MochaRunSettingsSerializationUtil {
  private static final String WORKING_DIR = "working-dir";
  private static final String TEST_DIR = "test-dir";

  private MochaRunSettingsSerializationUtil() {
  }

  @NotNull
  public static MochaRunSettings readFromXml(@NotNull Element element) {
    EnvironmentVariablesData envData = EnvironmentVariablesData.readExternal(element);
    // A missing attribute reads as an empty string, matching the builder default. Forward slashes
    // turn into the platform separator, so C:/work reads as C:\work on Windows.
    return new MochaRunSettings.Builder()
      .setWorkingDir(FileUtil.toSystemDependentName(element.getAttributeValue(WORKING_DIR, "")))
      .setTestDirPath(FileUtil.toSystemDependentName(element.getAttributeValue(TEST_DIR, "")))
      .setEnv(envData.getEnvs())
      .setPassParentEnv(envData.isPassParentEnvs())
      .build();
  }

  public static void writeToXml(@NotNull Element element, @NotNull MochaRunSettings settings) {
    // Written with forward slashes, so the stored value is the same on every platform.
    element.setAttribute(WORKING_DIR, FileUtil.toSystemIndependentName(settings.getWorkingDir()));
    element.setAttribute(TEST_DIR, FileUtil.toSystemIndependentName(settings.getTestDirPath()));
    // The pass-parent flag is saved with the variables, and readFromXml restores both from the
    // same data.
    EnvironmentVariablesData.create(settings.getEnv(), settings.isPassParentEnv()).writeExternal(element);
  }
}
