// Stands in for the host IDE's API: the Docker daemon failed.
package com.intellij.docker.remote.run.runtime;

public class WrappedInternalServerErrorException extends RuntimeException {
  public WrappedInternalServerErrorException(String message) {
    super(message);
  }
}
