// Stands in for the host IDE's API: how a fragment of a colored component's text is drawn (the stand-in draws all fragments alike).
package com.intellij.ui;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes();
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes();
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes();

  private SimpleTextAttributes() {
  }
}
