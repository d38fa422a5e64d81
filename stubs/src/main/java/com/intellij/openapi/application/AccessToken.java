// Stands in for the host IDE's API: a held lock, released by finish().
package com.intellij.openapi.application;

public class AccessToken {
  /**
   * Frees nothing here, unlike the host's lock token.
   */
  public void finish() {
  }
}
