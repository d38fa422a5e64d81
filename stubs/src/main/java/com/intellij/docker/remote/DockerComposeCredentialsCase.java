// Stands in for the host IDE's API: what to do with Docker Compose credentials.
package com.intellij.docker.remote;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.ext.CredentialsCase;

public abstract class DockerComposeCredentialsCase implements CredentialsCase<DockerComposeCredentialsHolder> {
  @Override
  public CredentialsType<DockerComposeCredentialsHolder> getType() {
    return DockerComposeCredentialsType.getInstance();
  }
}
