// Stands in for the host IDE's API: collects the items offered to the user.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.ArrayList;
import java.util.List;

public class CompletionResultSet {
  private final List<LookupElement> myElements = new ArrayList<>();

  /**
   * Keeps every element; the platform's result set drops those its prefix matcher rejects.
   */
  public void addElement(LookupElement element) {
    myElements.add(element);
  }

  public List<LookupElement> getElements() {
    return myElements;
  }
}
