// Stands in for the host IDE's API: a JSON string literal, its text quoted.
package com.intellij.json.psi;

import com.google.gson.JsonParser;

public class JsonStringLiteral extends JsonLiteral {
  public JsonStringLiteral(String text) {
    super(text);
  }

  @Override
  public boolean isQuotedString() {
    return true;
  }

  /** The string without its quotes and escapes. */
  public String getValue() {
    return JsonParser.parseString(getText()).getAsString();
  }
}
