// Stands in for the host IDE's API: the Docker daemon does not know an image.
package com.intellij.docker.remote.run.runtime;

public class WrappedNotFoundException extends RuntimeException {
  public WrappedNotFoundException(String message) {
    super(message);
  }
}
