// Stands in for the host IDE's API: a JSON array: '[', its values separated by ',', ']'.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JsonArray extends PsiElementBase implements JsonValue {
  public JsonArray(PsiElement... children) {
    super(children);
  }
}
