// Stands in for the host IDE's API: links from Node.js stack traces to files (the host draws them; here there are none).
package com.intellij.javascript.nodejs;

import com.intellij.execution.filters.Filter;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.openapi.project.Project;

public class NodeStackTraceFilter implements Filter {
  public NodeStackTraceFilter(Project project, String workingDirectory, NodeTargetRun targetRun) {
  }

  @Override
  public Result applyFilter(String line, int entireLength) {
    return null;
  }
}
