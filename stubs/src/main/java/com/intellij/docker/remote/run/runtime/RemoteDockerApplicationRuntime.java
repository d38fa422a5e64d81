// Stands in for the host IDE's API: an image built by the Docker daemon; the stand-in daemon prints the build it was asked for:
// the Dockerfile and the files of the build folder that it copies; the image's id is its tag.
package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.util.ServerRuntimeException;
import host.RemoteMachine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RemoteDockerApplicationRuntime {
  private final String myImageId;

  private RemoteDockerApplicationRuntime(String imageId) {
    myImageId = imageId;
  }

  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime, DockerAgentBuildImageConfig config) throws ServerRuntimeException {
    File dockerFile = config.getDockerFile();
    try {
      String text = Files.readString(dockerFile.toPath());
      StringBuilder build = new StringBuilder("docker build -t " + config.getTag() + " -f " + dockerFile + " " + dockerFile.getParent() + "\n" + text);
      for (String line : text.split("\n")) {
        String[] words = line.trim().split("\\s+");
        Path source = dockerFile.toPath().resolveSibling(words.length > 1 ? words[1] : "");
        // Reads only upper-case COPY and its first word; Docker also accepts lower case, flags and
        // several sources.
        if (words[0].equals("COPY") && Files.isRegularFile(source)) {
          build.append("\n--- ").append(words[1]).append(":\n").append(Files.readString(source));
        }
      }
      RemoteMachine.record("Docker " + runtime.getApiUrl(), build.toString());
    }
    catch (IOException e) {
      throw new ServerRuntimeException("Cannot read " + dockerFile + ": " + e.getMessage());
    }
    return new RemoteDockerApplicationRuntime(config.getTag());
  }

  public RemoteDockerApplicationRuntime getAgentApplication() {
    return this;
  }

  public String getImageId() {
    return myImageId;
  }
}
