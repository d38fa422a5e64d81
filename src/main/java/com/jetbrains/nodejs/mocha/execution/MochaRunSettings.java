/*
 * Immutable options of one Mocha configuration, made only through Builder. The setters normalize
 * their input, and build copies the builder's current state into a new instance. The same builder
 * can keep changing and build again without affecting instances already built.
 */
package com.jetbrains.nodejs.mocha.execution;

import com.intellij.openapi.util.text.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The options of one Mocha run configuration: working directory, test directory and environment. Immutable; a Builder makes
 * a changed copy.
 */
public class MochaRunSettings {
  private final String myWorkingDir;
  private final String myTestDirPath;
  private final Map<String, String> myEnv;
  private final boolean myPassParentEnv;

  private MochaRunSettings(@NotNull Builder builder) {
    myWorkingDir = builder.myWorkingDir;
    myTestDirPath = builder.myTestDirPath;
    // Map.copyOf makes an unmodifiable snapshot, so later builder changes and callers of getEnv
    // can't alter it. It throws NullPointerException on a null key or value, and it doesn't keep
    // the builder's insertion order.
    myEnv = Map.copyOf(builder.myEnv);
    myPassParentEnv = builder.myPassParentEnv;
  }

  @NotNull
  public String getWorkingDir() {
    return myWorkingDir;
  }

  @NotNull
  public String getTestDirPath() {
    return myTestDirPath;
  }

  @NotNull
  public Map<String, String> getEnv() {
    return myEnv;
  }

  public boolean isPassParentEnv() {
    return myPassParentEnv;
  }

  public static class Builder {
    /**
     * Defaults when no setter is called: empty directories, no variables, and the parent
     * environment inherited.
     */
    private String myWorkingDir = "";
    private String myTestDirPath = "";
    private Map<String, String> myEnv = new LinkedHashMap<>();
    private boolean myPassParentEnv = true;

    @NotNull
    public Builder setWorkingDir(@Nullable String workingDir) {
      // Null becomes an empty string, which keeps the getters' @NotNull contract.
      myWorkingDir = StringUtil.notNullize(workingDir);
      return this;
    }

    @NotNull
    public Builder setTestDirPath(@Nullable String testDirPath) {
      myTestDirPath = StringUtil.notNullize(testDirPath);
      return this;
    }

    @NotNull
    public Builder setEnv(@NotNull Map<String, String> env) {
      // The map is copied, so later changes to the caller's map don't reach the builder.
      myEnv = new LinkedHashMap<>(env);
      return this;
    }

    @NotNull
    public Builder setPassParentEnv(boolean passParentEnv) {
      myPassParentEnv = passParentEnv;
      return this;
    }

    @NotNull
    public MochaRunSettings build() {
      return new MochaRunSettings(this);
    }
  }
}
