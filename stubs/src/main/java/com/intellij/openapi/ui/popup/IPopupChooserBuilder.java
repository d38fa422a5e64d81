// Stands in for the host IDE's API: builds a popup that offers items to choose from.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;

import java.util.List;

public class IPopupChooserBuilder<T> {
  private final List<? extends T> myItems;
  private String myTitle;

  IPopupChooserBuilder(List<? extends T> items) {
    myItems = items;
  }

  public IPopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    return this;
  }

  public JBPopup createPopup() {
    return new JBPopup(myTitle, myItems);
  }
}
