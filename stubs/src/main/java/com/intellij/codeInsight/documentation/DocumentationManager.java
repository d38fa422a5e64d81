// Stands in for the host IDE's API: the documentation popup, which keeps the element under the caret on the element it documents.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.util.Key;
import com.intellij.psi.SmartPsiElementPointer;

public final class DocumentationManager {
  public static final Key<SmartPsiElementPointer<?>> ORIGINAL_ELEMENT_KEY = Key.create("Original element");

  private DocumentationManager() {
  }
}
