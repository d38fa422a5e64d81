// Stands in for the host IDE's API: Docker as a kind of remote interpreter connection.
package com.intellij.docker.remote;

import com.intellij.remote.CredentialsType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DockerCredentialsType extends CredentialsType<DockerCredentialsHolder> {
  private static final DockerCredentialsType INSTANCE = new DockerCredentialsType();

  private DockerCredentialsType() {
    super("Docker", "docker://");
  }

  public static DockerCredentialsType getInstance() {
    return INSTANCE;
  }

  @Override
  public Map<String, String> toFields(DockerCredentialsHolder credentials) {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("server", credentials.getAccountName());
    fields.put("image", credentials.getImageName());
    return fields;
  }

  @Override
  public DockerCredentialsHolder fromFields(Map<String, String> fields) {
    DockerCredentialsHolder credentials = new DockerCredentialsHolder();
    credentials.setAccountName(fields.getOrDefault("server", "Docker"));
    credentials.setImageName(fields.getOrDefault("image", ""));
    return credentials;
  }

  @Override
  public String getId(DockerCredentialsHolder credentials) {
    return credentials.getImageName() + "/";
  }
}
