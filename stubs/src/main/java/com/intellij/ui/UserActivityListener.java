// Stands in for the host IDE's API: hears that the user changed something in a form.
package com.intellij.ui;

public interface UserActivityListener {
  void stateChanged();
}
