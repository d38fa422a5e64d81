// Stands in for the host IDE's API: type-to-find in a list; the stand-in has no typing popup, so it only keeps the list.
package com.intellij.ui;

import com.intellij.util.Function;

import javax.swing.JList;

public class ListSpeedSearch<T> {
  public ListSpeedSearch(JList<T> list, Function<? super T, String> convertor) {
  }

  public void setClearSearchOnNavigateNoMatch(boolean clear) {
  }
}
