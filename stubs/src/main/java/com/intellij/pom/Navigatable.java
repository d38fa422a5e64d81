// Stands in for the host IDE's API: something an editor can be opened at.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);
}
