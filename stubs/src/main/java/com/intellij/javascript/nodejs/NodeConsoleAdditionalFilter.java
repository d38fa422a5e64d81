// Stands in for the host IDE's API: links in Node.js console output (the host draws them; here there are none).
package com.intellij.javascript.nodejs;

import com.intellij.execution.filters.Filter;
import com.intellij.openapi.project.Project;

public class NodeConsoleAdditionalFilter implements Filter {
  public NodeConsoleAdditionalFilter(Project project, String workingDirectory) {
  }

  public NodeConsoleAdditionalFilter(Project project) {
  }

  @Override
  public Result applyFilter(String line, int entireLength) {
    return null;
  }
}
