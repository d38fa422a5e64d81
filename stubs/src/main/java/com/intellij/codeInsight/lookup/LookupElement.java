// Stands in for the host IDE's API: an item of a completion list.
package com.intellij.codeInsight.lookup;

public interface LookupElement {
  String getLookupString();
}
