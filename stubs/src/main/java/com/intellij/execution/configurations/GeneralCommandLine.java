// Stands in for the host IDE's API: a command line that starts a real process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GeneralCommandLine {
  public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

  private String myExePath;
  private final ParametersList myParameters = new ParametersList();
  private File myWorkDirectory;
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();
  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;
  private Charset myCharset = StandardCharsets.UTF_8;

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(String... command) {
    this(List.of(command));
  }

  public GeneralCommandLine(List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myParameters.addAll(command.subList(1, command.size()));
    }
  }

  public String getExePath() {
    return myExePath;
  }

  public void setExePath(String exePath) {
    myExePath = exePath;
  }

  public GeneralCommandLine withExePath(String exePath) {
    myExePath = exePath;
    return this;
  }

  public ParametersList getParametersList() {
    return myParameters;
  }

  public void addParameter(String parameter) {
    myParameters.add(parameter);
  }

  public GeneralCommandLine withParameters(String... parameters) {
    myParameters.addAll(parameters);
    return this;
  }

  public GeneralCommandLine withParameters(List<String> parameters) {
    myParameters.addAll(parameters);
    return this;
  }

  public void addParameters(String... parameters) {
    myParameters.addAll(parameters);
  }

  public void addParameters(List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public File getWorkDirectory() {
    return myWorkDirectory;
  }

  public void setWorkDirectory(String path) {
    myWorkDirectory = path == null ? null : new File(path);
  }

  public void setWorkDirectory(File directory) {
    myWorkDirectory = directory;
  }

  public GeneralCommandLine withWorkDirectory(String path) {
    setWorkDirectory(path);
    return this;
  }

  public GeneralCommandLine withWorkDirectory(File directory) {
    myWorkDirectory = directory;
    return this;
  }

  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  public GeneralCommandLine withEnvironment(Map<String, String> environment) {
    if (environment != null) {
      myEnvironment.putAll(environment);
    }
    return this;
  }

  public GeneralCommandLine withEnvironment(String key, String value) {
    myEnvironment.put(key, value);
    return this;
  }

  public boolean isPassParentEnvironment() {
    return myParentEnvironmentType != ParentEnvironmentType.NONE;
  }

  public void setPassParentEnvironment(boolean passParentEnvironment) {
    myParentEnvironmentType = passParentEnvironment ? ParentEnvironmentType.CONSOLE : ParentEnvironmentType.NONE;
  }

  public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  public ParentEnvironmentType getParentEnvironmentType() {
    return myParentEnvironmentType;
  }

  public Charset getCharset() {
    return myCharset;
  }

  public void setCharset(Charset charset) {
    myCharset = charset;
  }

  public GeneralCommandLine withCharset(Charset charset) {
    myCharset = charset;
    return this;
  }

  public List<String> getCommandLineList(String exeName) {
    List<String> command = new ArrayList<>();
    command.add(exeName != null ? exeName : myExePath);
    command.addAll(myParameters.getList());
    return command;
  }

  public String getCommandLineString() {
    // This stub wraps only arguments that contain a space in double quotes and leaves quote
    // characters inside an argument as they are, unlike the IntelliJ Platform, which also escapes
    // them when joining.
    return getCommandLineList(null).stream().map(s -> s.contains(" ") ? '"' + s + '"' : s).collect(Collectors.joining(" "));
  }

  public Process createProcess() throws ExecutionException {
    if (myExePath == null || myExePath.isEmpty()) {
      throw new ExecutionException("Cannot run program: the executable is not specified");
    }
    if (myWorkDirectory != null && !myWorkDirectory.isDirectory()) {
      throw new ExecutionException("Cannot start process, the working directory '" + myWorkDirectory + "' does not exist");
    }
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
    // CONSOLE and SYSTEM act alike in this stub, both starting from this JVM's own environment; in
    // the IntelliJ Platform only SYSTEM does that, and CONSOLE starts from the shell environment
    // that EnvironmentUtil.getEnvironmentMap loads.
    if (myParentEnvironmentType == ParentEnvironmentType.NONE) {
      builder.environment().clear();
    }
    builder.environment().putAll(myEnvironment);
    if (myWorkDirectory != null) {
      builder.directory(myWorkDirectory);
    }
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot run program \"" + myExePath + "\": " + e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
