// Stands in for the host IDE's API: Docker paths, the daemon's host name and its errors as remote interpreter errors.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.remote.RemoteSdkException;

import java.net.URI;

public final class DockerUtil {
  private DockerUtil() {
  }

  public static String toUnixPath(String path) {
    String result = path.replace('\\', '/');
    return result.length() > 1 && result.charAt(1) == ':' ? "/" + Character.toLowerCase(result.charAt(0)) + result.substring(2) : result;
  }

  public static String toHostPath(String dockerPath) {
    return dockerPath;
  }

  /** The host that the daemon's published ports are reached on: the host of a tcp:// address, else this machine. */
  public static String getDockerHost(DockerCloudConfiguration configuration) {
    String apiUrl = configuration.getApiUrl();
    if (apiUrl == null || apiUrl.isBlank()) {
      return "";
    }
    String host = apiUrl.startsWith("unix:") ? null : URI.create(apiUrl).getHost();
    return host != null ? host : "127.0.0.1";
  }

  public static boolean isCanNotRetrieveImageIdCause(String message) {
    return message != null && message.contains("Can not retrieve image ID");
  }

  public static RemoteSdkException propagateNotFoundException(WrappedNotFoundException e, String imageName) {
    return new RemoteSdkException("Image " + imageName + " not found: " + e.getMessage(), e);
  }

  public static RemoteSdkException propagateInternalServerErrorException(WrappedInternalServerErrorException e) {
    return new RemoteSdkException(e.getMessage(), e);
  }

  public static RemoteSdkException propagateRemoteSdkException(Exception e) {
    return new RemoteSdkException(e.getMessage(), e);
  }
}
