// Stands in for the host IDE's API: how a problem is highlighted.
package com.intellij.codeInspection;

public enum ProblemHighlightType {
  GENERIC_ERROR_OR_WARNING, LIKE_UNKNOWN_SYMBOL, LIKE_UNUSED_SYMBOL, WEAK_WARNING, WARNING, ERROR, INFORMATION
}
