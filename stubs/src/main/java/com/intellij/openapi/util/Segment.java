// Stands in for the host IDE's API: a range of a text.
package com.intellij.openapi.util;

public interface Segment {
  int getStartOffset();

  int getEndOffset();
}
