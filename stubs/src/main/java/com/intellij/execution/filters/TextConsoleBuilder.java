// Stands in for the host IDE's API: makes a run console with the filters added to it.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;
import host.TextConsoleView;

import java.util.ArrayList;
import java.util.List;

public class TextConsoleBuilder {
  private final List<Filter> myFilters = new ArrayList<>();

  public void addFilter(Filter filter) {
    myFilters.add(filter);
  }

  public ConsoleView getConsole() {
    ConsoleView console = new TextConsoleView();
    myFilters.forEach(console::addMessageFilter);
    return console;
  }
}
