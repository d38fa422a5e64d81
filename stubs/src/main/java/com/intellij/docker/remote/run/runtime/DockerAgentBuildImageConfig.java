// Stands in for the host IDE's API: an image to build: its tag and its Dockerfile.
package com.intellij.docker.remote.run.runtime;

import java.io.File;

public class DockerAgentBuildImageConfig {
  private final String myTag;
  private final File myDockerFile;

  public DockerAgentBuildImageConfig(String tag, File dockerFile, boolean customContext) {
    myTag = tag;
    myDockerFile = dockerFile;
  }

  public String getTag() {
    return myTag;
  }

  public File getDockerFile() {
    return myDockerFile;
  }
}
