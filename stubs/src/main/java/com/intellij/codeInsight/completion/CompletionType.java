// Stands in for the host IDE's API: the kinds of completion.
package com.intellij.codeInsight.completion;

public enum CompletionType {
  BASIC, SMART
}
