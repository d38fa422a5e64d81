// Stands in for the host IDE's API: a template the new-project wizard offers.
package com.intellij.platform;

import javax.swing.Icon;

public interface ProjectTemplate {
  String getName();

  String getDescription();

  Icon getIcon();
}
