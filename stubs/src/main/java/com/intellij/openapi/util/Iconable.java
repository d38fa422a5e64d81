// Stands in for the host IDE's API: something with an icon.
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface Iconable {
  Icon getIcon(int flags);
}
