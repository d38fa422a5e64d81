// Stands in for the host IDE's API: collects the extra host names of a container.
package com.intellij.docker.remote.run.common;

import java.util.ArrayList;
import java.util.List;

public final class ExtraHostsBuilder {
  private final List<String> myHosts = new ArrayList<>();

  public static ExtraHostsBuilder builder() {
    return new ExtraHostsBuilder();
  }

  public ExtraHostsBuilder addExtraHosts(List<String> hosts) {
    myHosts.addAll(hosts);
    return this;
  }

  public List<String> build() {
    return myHosts;
  }
}
