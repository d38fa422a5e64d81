// Stands in for the host IDE's API: a piece of HTML.
package com.intellij.openapi.util.text;

public class HtmlChunk {
  private final String myHtml;

  private HtmlChunk(String html) {
    myHtml = html;
  }

  public static HtmlChunk link(String target, String text) {
    return new HtmlChunk("<a href=\"" + escape(target) + "\">" + escape(text) + "</a>");
  }

  public static HtmlChunk font(String color) {
    return new HtmlChunk("<font color=\"" + escape(color) + "\">");
  }

  public HtmlChunk addText(String text) {
    return myHtml.startsWith("<font") ? new HtmlChunk(myHtml + escape(text) + "</font>") : new HtmlChunk(myHtml + escape(text));
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public String toString() {
    return myHtml;
  }
}
