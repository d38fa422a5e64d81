/*
 * Defines a Mocha test run configuration that stores per-configuration run settings, saves them to
 * XML and loads them back, and validates everything before a launch. checkConfiguration reads the
 * Node.js interpreter path and the Mocha package directory from MochaGlobalSettingsUtil and
 * validates them together with the working and test directories. If every check passes, it parks
 * both paths in a thread-local. getState runs that check first and then builds
 * MochaRunProfileState from the parked paths, so the check and the state creation must run on the
 * same thread, in that order.
 */
package com.jetbrains.nodejs.mocha.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MochaRunConfiguration extends LocatableConfigurationBase {
  private MochaRunSettings myRunSettings;

  /**
   * Holds the paths that passed the latest checkConfiguration on the current thread. It is empty
   * until a check succeeds and is cleared at the start of every check, so a failed check never
   * leaves behind paths from an earlier success.
   */
  private final ThreadLocal<GlobalSettings> myGlobalSettingsRef = new ThreadLocal<GlobalSettings>();

  protected MochaRunConfiguration(Project project,
                                  ConfigurationFactory factory,
                                  String name) {
    super(project, factory, name);
    // Defaults the working directory to the project base path. A project with no base path gets an
    // empty string, which check later rejects as an empty working directory.
    String workingDir = StringUtil.notNullize(project.getBasePath());
    myRunSettings = new MochaRunSettings.Builder().setWorkingDir(workingDir).build();
  }

  @NotNull
  @Override
  public SettingsEditor<MochaRunConfiguration> getConfigurationEditor() {
    MochaRunConfigurationEditor editor = new MochaRunConfigurationEditor(getProject());
    return editor;
  }

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    // The base class reads its own attributes first; the run settings are then replaced as a whole
    // by the deserialized ones.
    MochaRunSettings runSettings = MochaRunSettingsSerializationUtil.readFromXml(element);
    setRunSettings(runSettings);
  }

  @Override
  public void writeExternal(Element element) throws WriteExternalException {
    super.writeExternal(element);
    MochaRunSettingsSerializationUtil.writeToXml(element, myRunSettings);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    try {
      // Validation also fills the thread-local read below. An error stops the launch with its
      // message, while any other configuration exception is only a warning and the launch goes on.
      checkConfiguration();
    }
    catch (RuntimeConfigurationError e) {
      throw new ExecutionException(e.getMessage());
    }
    catch (RuntimeConfigurationException ignored) {
      // ok
    }
    GlobalSettings globalSettings = myGlobalSettingsRef.get();
    // The check above stored nothing on this thread, so no run state is produced.
    if (globalSettings == null) {
      return null;
    }
    return new MochaRunProfileState(getProject(),
                                       env,
                                       globalSettings.myNodeInterpreterPath,
                                       globalSettings.myMochaNodePackagePath,
                                       myRunSettings);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // drop current global settings
    myGlobalSettingsRef.remove();
    // get global settings and check them
    String nodeInterpreterPath = MochaGlobalSettingsUtil.getNodeInterpreterPath();
    String mochaPackagePath = MochaGlobalSettingsUtil.getMochaNodePackageDir(getProject(), null);
    // check throws on any null, blank or invalid path, so paths reaching this point are valid. The
    // null test keeps the GlobalSettings constructor's non-null contract explicit.
    check(nodeInterpreterPath, mochaPackagePath);
    // store checked global settings
    if (nodeInterpreterPath == null || mochaPackagePath == null) {
      return;
    }
    myGlobalSettingsRef.set(new GlobalSettings(nodeInterpreterPath, mochaPackagePath));
  }

  /**
   * Checks in a fixed order and throws on the first failure: interpreter, then Mocha package, then
   * working directory, then test directory. The run settings are examined only after both global
   * paths pass.
   */
  private void check(@Nullable String nodeInterpreterPath, @Nullable String mochaPackagePath) throws RuntimeConfigurationError {
    if (nodeInterpreterPath == null || StringUtil.isEmptyOrSpaces(nodeInterpreterPath)) {
      throw new RuntimeConfigurationError("Please specify Node.js interpreter");
    }
    File nodeInterpreter = new File(nodeInterpreterPath);
    // All three conditions must hold. A bare name such as "node" fails because it is not absolute,
    // even if the system could find it, and a directory fails isFile.
    if (nodeInterpreter.isFile() && nodeInterpreter.canExecute() && nodeInterpreter.isAbsolute()) {
      // ok
    } else {
      throw new RuntimeConfigurationError("Incorrect Node.js interpreter path");
    }

    if (mochaPackagePath == null || StringUtil.isEmptyOrSpaces(mochaPackagePath)) {
      throw new RuntimeConfigurationError("Please specify Mocha node package");
    }
    File mochaPackageDir = new File(mochaPackagePath);
    if (mochaPackageDir.isDirectory() && mochaPackageDir.isAbsolute()) {
      // ok

      // now local settings
      String workingDirPath = myRunSettings.getWorkingDir();
      if (StringUtil.isEmptyOrSpaces(workingDirPath)) {
        throw new RuntimeConfigurationError("Working directory path is empty");
      }
      File workingDir = new File(workingDirPath);
      if (workingDir.isAbsolute() && workingDir.isDirectory()) {
        // ok
      } else {
        throw new RuntimeConfigurationError("Please specify working directory correctly");
      }

      String testDirPath = myRunSettings.getTestDirPath();
      if (StringUtil.isEmptyOrSpaces(testDirPath)) {
        throw new RuntimeConfigurationError("Test directory path is empty");
      }
      // Unlike the working directory, the test directory is not required to be absolute. A missing
      // path and a path that is not a directory get different messages.
      File testDir = new File(testDirPath);
      if (!testDir.exists()) {
        throw new RuntimeConfigurationError("Test directory does not exist");
      }
      if (!testDir.isDirectory()) {
        throw new RuntimeConfigurationError("Test directory is incorrect");
      }

    } else {
      throw new RuntimeConfigurationError("Incorrect Mocha node package");
    }
  }

  @NotNull
  public MochaRunSettings getRunSettings() {
    return myRunSettings;
  }

  public void setRunSettings(@NotNull MochaRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  /**
   * Immutable pair of the two global paths, created only after they pass check.
   */
  private static class GlobalSettings {

    private final String myMochaNodePackagePath;
    private final String myNodeInterpreterPath;

    private GlobalSettings(@NotNull String nodeInterpreterPath,
                           @NotNull String mochaNodePackagePath) {
      myMochaNodePackagePath = mochaNodePackagePath;
      myNodeInterpreterPath = nodeInterpreterPath;
    }
  }
}
