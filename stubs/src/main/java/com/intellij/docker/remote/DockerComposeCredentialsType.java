// Stands in for the host IDE's API: a Docker Compose service as a kind of remote interpreter connection.
package com.intellij.docker.remote;

import com.intellij.remote.CredentialsType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DockerComposeCredentialsType extends CredentialsType<DockerComposeCredentialsHolder> {
  private static final DockerComposeCredentialsType INSTANCE = new DockerComposeCredentialsType();

  private DockerComposeCredentialsType() {
    super("Docker Compose", "docker-compose://");
  }

  public static DockerComposeCredentialsType getInstance() {
    return INSTANCE;
  }

  @Override
  public Map<String, String> toFields(DockerComposeCredentialsHolder credentials) {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("server", credentials.getAccountName());
    fields.put("compose-files", String.join(";", credentials.getComposeFilePaths()));
    fields.put("service", credentials.getComposeServiceName());
    fields.put("remote-project-path", credentials.getRemoteProjectPath());
    return fields;
  }

  @Override
  public DockerComposeCredentialsHolder fromFields(Map<String, String> fields) {
    DockerComposeCredentialsHolder credentials = new DockerComposeCredentialsHolder();
    credentials.setAccountName(fields.getOrDefault("server", "Docker"));
    String files = fields.getOrDefault("compose-files", "");
    credentials.setComposeFilePaths(files.isEmpty() ? List.of() : List.of(files.split(";")));
    credentials.setComposeServiceName(fields.getOrDefault("service", ""));
    credentials.setRemoteProjectPath(fields.getOrDefault("remote-project-path", "/opt/project"));
    return credentials;
  }

  @Override
  public String getId(DockerComposeCredentialsHolder credentials) {
    return String.join(";", credentials.getComposeFilePaths()) + "#" + credentials.getComposeServiceName() + "/";
  }
}
