// Stands in for the host IDE's API: which quotes a file's require() and import strings use; single quotes where it has none.
package com.intellij.javascript.nodejs;

import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class RequireFileQuotesCache {
  private static final RequireFileQuotesCache INSTANCE = new RequireFileQuotesCache();

  public static RequireFileQuotesCache getInstance() {
    return INSTANCE;
  }

  public boolean isSingleQuotes(PsiFile file) {
    Character quote = findQuote(file);
    return quote == null || quote == '\'';
  }

  private static Character findQuote(PsiElement element) {
    String text = JavaScriptReferenceContributor.REQUIRE_ARG_PLACE.accepts(element) ? element.getText()
                  : element instanceof ES6FromClause fromClause ? fromClause.getReferenceText() : null;
    if (text != null && !text.isEmpty()) {
      return text.charAt(0);
    }
    for (PsiElement child : element.getChildren()) {
      Character quote = findQuote(child);
      if (quote != null) {
        return quote;
      }
    }
    return null;
  }
}
