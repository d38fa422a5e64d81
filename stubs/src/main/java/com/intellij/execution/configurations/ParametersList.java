// Stands in for the host IDE's API: the parameters of a command line, parsed the way a shell splits them.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the parameters in one plain list, and getList returns that list itself; parse drops quotes
 * and splits on unquoted white space, but unlike the host's parser it never treats a backslash as
 * an escape, so \" still opens or closes quoting.
 */
public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  public void clearAll() {
    myParameters.clear();
  }

  public void add(String parameter) {
    myParameters.add(parameter);
  }

  public void addAll(String... parameters) {
    addAll(List.of(parameters));
  }

  public void addAll(Collection<String> parameters) {
    myParameters.addAll(parameters);
  }

  public void addAt(int index, String parameter) {
    myParameters.add(index, parameter);
  }

  public void addParametersString(String parameters) {
    if (parameters != null) {
      myParameters.addAll(List.of(parse(parameters)));
    }
  }

  public List<String> getList() {
    return myParameters;
  }

  public String[] getArray() {
    return myParameters.toArray(new String[0]);
  }

  public boolean hasParameter(String parameter) {
    return myParameters.contains(parameter);
  }

  /** Splits on white space outside quotes; quotes group words and are dropped. */
  public static String[] parse(String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) {
          result.add(current.toString());
          current.setLength(0);
          hasToken = false;
        }
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) {
      result.add(current.toString());
    }
    return result.toArray(new String[0]);
  }
}
