// Stands in for the host IDE's API: a settings page (point com.intellij.projectConfigurable).
package com.intellij.openapi.options;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default String getHelpTopic() {
    return null;
  }

  /** A page with child pages. */
  interface Composite {
    Configurable[] getConfigurables();
  }

  /** A page shown without margins. */
  interface NoMargin {
  }

  /** A page shown without a scroll pane of its own. */
  interface NoScroll {
  }
}
