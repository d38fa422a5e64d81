// Stands in for the host IDE's API: a JSON literal (a number, true, false, null; JsonStringLiteral for strings).
package com.intellij.json.psi;

import com.intellij.psi.impl.source.tree.LeafPsiElement;

public class JsonLiteral extends LeafPsiElement implements JsonValue {
  public JsonLiteral(String text) {
    super(text);
  }

  public boolean isQuotedString() {
    return false;
  }
}
