// Stands in for the host IDE's API: a property of a JSON object: its name literal, ':' and its value.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JsonProperty extends PsiElementBase implements JsonElement {
  public JsonProperty(PsiElement... children) {
    super(children);
  }

  public String getName() {
    JsonStringLiteral name = getNameElement();
    return name == null ? "" : name.getValue();
  }

  public JsonStringLiteral getNameElement() {
    return findChildByClass(JsonStringLiteral.class);
  }

  public JsonValue getValue() {
    java.util.List<JsonValue> values = findChildrenByClass(JsonValue.class);
    return values.size() < 2 ? null : values.get(1);
  }
}
