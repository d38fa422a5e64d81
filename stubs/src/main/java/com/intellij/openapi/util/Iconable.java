// Stands in for the host IDE's API: what has an icon, and the flags for asking it.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Iconable {
  int ICON_FLAG_VISIBILITY = 0x0001;
  int ICON_FLAG_READ_STATUS = 0x0002;

  @Retention(RetentionPolicy.SOURCE)
  @interface IconFlags {
  }

  javax.swing.Icon getIcon(int flags);
}
