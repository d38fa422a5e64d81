// Stands in for the host IDE's API: links to the URLs in console output (the host draws them; here there are none).
package com.intellij.execution.filters;

public class UrlFilter implements Filter {
  @Override
  public Result applyFilter(String line, int entireLength) {
    return null;
  }
}
