// Stands in for the host IDE's API: a pattern of a test's name; here always one literal name.
package com.intellij.javascript.testFramework.util;

import java.util.List;

public final class JSTestNamePattern {
  private final LiteralRange mySingleLiteralRange;

  private JSTestNamePattern(String literal) {
    mySingleLiteralRange = new LiteralRange(literal);
  }

  public static List<JSTestNamePattern> toLiteralList(List<String> names) {
    return names.stream().map(JSTestNamePattern::new).toList();
  }

  public LiteralRange getSingleLiteralRange() {
    return mySingleLiteralRange;
  }

  public record LiteralRange(String literal) {
    public String getLiteral() {
      return literal;
    }
  }
}
