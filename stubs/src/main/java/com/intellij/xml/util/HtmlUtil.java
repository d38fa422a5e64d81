// Stands in for the host IDE's API: what HTML says of its tags.
package com.intellij.xml.util;

import java.util.Set;

public final class HtmlUtil {
  private static final Set<String> INLINE_TAGS = Set.of("a", "abbr", "acronym", "b", "bdo", "big", "br", "button", "cite", "code", "dfn", "em",
                                                         "i", "img", "input", "kbd", "label", "map", "object", "q", "samp", "select", "small",
                                                         "span", "strong", "sub", "sup", "textarea", "tt", "var");
  private static final Set<String> SINGLE_TAGS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
                                                         "source", "track", "wbr");

  private HtmlUtil() {
  }

  public static boolean isPossiblyInlineTag(String tagName) {
    return INLINE_TAGS.contains(tagName);
  }

  public static boolean isSingleHtmlTag(String tagName) {
    // Case matters in this stub, so "BR" gives false; the platform's check lowercases the name
    // first.
    return SINGLE_TAGS.contains(tagName);
  }
}
