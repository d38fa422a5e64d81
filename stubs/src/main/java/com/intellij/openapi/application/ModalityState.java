// Stands in for the host IDE's API: the modality a later event-thread task may run in.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState any() {
    return ANY;
  }
}
