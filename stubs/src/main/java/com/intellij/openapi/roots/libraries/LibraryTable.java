// Stands in for the host IDE's API: a table of libraries whose listeners hear additions and removals.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.Disposable;

public interface LibraryTable {
  void addListener(Listener listener, Disposable parentDisposable);

  void removeListener(Listener listener);

  interface Listener {
    void afterLibraryAdded(Library newLibrary);

    void afterLibraryRenamed(Library library);

    void beforeLibraryRemoved(Library library);

    void afterLibraryRemoved(Library library);
  }
}
