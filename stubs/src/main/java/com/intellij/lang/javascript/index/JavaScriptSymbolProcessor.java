// Stands in for the host IDE's API: what is handed the declarations of an index entry.
package com.intellij.lang.javascript.index;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface JavaScriptSymbolProcessor {
  boolean processSymbol(JSNamedElementProxy symbol);

  PsiFile getBaseFile();

  String getRequiredName();

  abstract class DefaultSymbolProcessor implements JavaScriptSymbolProcessor {
    @Override
    public boolean processSymbol(JSNamedElementProxy symbol) {
      return process(symbol, null);
    }

    protected abstract boolean process(PsiElement element, JSNamespace namespace);
  }
}
