// Stands in for the host IDE's API: builds HTML from chunks.
package com.intellij.openapi.util.text;

public class HtmlBuilder {
  private final StringBuilder myHtml = new StringBuilder();

  public HtmlBuilder append(HtmlChunk chunk) {
    myHtml.append(chunk);
    return this;
  }

  @Override
  public String toString() {
    return myHtml.toString();
  }
}
