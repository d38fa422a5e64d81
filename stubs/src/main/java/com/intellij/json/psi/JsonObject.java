// Stands in for the host IDE's API: a JSON object: '{', its properties separated by ',', '}'.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

import java.util.List;

public class JsonObject extends PsiElementBase implements JsonValue {
  public JsonObject(PsiElement... children) {
    super(children);
  }

  public List<JsonProperty> getPropertyList() {
    return findChildrenByClass(JsonProperty.class);
  }

  public JsonProperty findProperty(String name) {
    for (JsonProperty property : getPropertyList()) {
      if (property.getName().equals(name)) {
        return property;
      }
    }
    return null;
  }
}
