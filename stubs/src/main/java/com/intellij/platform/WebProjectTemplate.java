// Stands in for the host IDE's API: a web project generator offered as a template of the new-project wizard.
package com.intellij.platform;

import javax.swing.Icon;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> implements ProjectTemplate {
  @Override
  public Icon getIcon() {
    return null;
  }
}
