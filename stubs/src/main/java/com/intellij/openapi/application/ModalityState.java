// Stands in for the host IDE's API: the modality a posted runnable may run in.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();
  private static final ModalityState NON_MODAL = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  public static ModalityState nonModal() {
    return NON_MODAL;
  }

  public static ModalityState stateForComponent(java.awt.Component component) {
    // Always non-modal here; the host gives the dialog's modality.
    return defaultModalityState();
  }
}
