// Stands in for the host IDE's API: something the IDE can navigate to.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);
}
