// Stands in for the host IDE's API: the address of a script as a debugger reports it.
package com.intellij.ide.browsers;

public interface Url {
  String getPath();

  String toExternalForm();
}
