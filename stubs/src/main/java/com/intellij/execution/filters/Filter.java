// Stands in for the host IDE's API: turns parts of console lines into links.
package com.intellij.execution.filters;

public interface Filter {
  /** A line of console output as the filter sees it; the host draws the result as links. */
  Result applyFilter(String line, int entireLength);

  class Result {
  }
}
