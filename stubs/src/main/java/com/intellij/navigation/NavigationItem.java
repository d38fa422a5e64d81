// Stands in for the host IDE's API: a named place to go to.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
  String getName();
}
