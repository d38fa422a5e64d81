// Stands in for the host IDE's API: a popup; showing one prints its title and the items it offers, and nobody chooses.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;

import java.util.List;

public class JBPopup {
  private final String myTitle;
  private final List<?> myItems;

  JBPopup(String title, List<?> items) {
    myTitle = title;
    myItems = items;
  }

  public void showInBestPositionFor(DataContext dataContext) {
    System.out.println("[" + (myTitle == null ? "Choose" : myTitle) + "] " + myItems);
  }
}
