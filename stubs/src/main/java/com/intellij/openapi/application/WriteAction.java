// Stands in for the host IDE's API: write access to the model, always granted here.
package com.intellij.openapi.application;

public final class WriteAction {
  private WriteAction() {
  }

  public interface ThrowableRunnable<E extends Throwable> {
    void run() throws E;
  }

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
