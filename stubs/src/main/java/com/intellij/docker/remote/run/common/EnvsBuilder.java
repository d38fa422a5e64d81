// Stands in for the host IDE's API: collects the environment a container is run with; a later value of a name wins.
package com.intellij.docker.remote.run.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EnvsBuilder {
  private final Map<String, String> myEnvs = new LinkedHashMap<>();

  public static EnvsBuilder builder() {
    return new EnvsBuilder();
  }

  public EnvsBuilder addEnvs(Map<String, String> envs) {
    myEnvs.putAll(envs);
    return this;
  }

  public EnvsBuilder addEnv(String name, String value) {
    myEnvs.put(name, value);
    return this;
  }

  /** The container's own environment is kept; only the collected variables are set. */
  public EnvsBuilder withPassParentEnvironment(boolean passParentEnvironment) {
    return this;
  }

  public List<String> buildEnvs() {
    return myEnvs.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList();
  }
}
