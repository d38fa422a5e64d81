// Stands in for the host IDE's API: the log; warnings and errors are printed to the console, the rest only with -Dhost.log.debug=true.
package com.intellij.openapi.diagnostic;

/**
 * Prints to standard error under the class's simple name, whereas the IDE's logger writes to its
 * log under '#' plus the full class name; info is dropped unless host.log.debug is set, though the
 * IDE records it by default.
 */
public class Logger {
  private static final boolean DEBUG = Boolean.getBoolean("host.log.debug");
  private final String myName;

  private Logger(String name) {
    myName = name;
  }

  public static Logger getInstance(Class<?> aClass) {
    return new Logger(aClass.getSimpleName());
  }

  public static Logger getInstance(String name) {
    return new Logger(name);
  }

  public boolean isDebugEnabled() {
    return DEBUG;
  }

  public void debug(String message) {
    if (DEBUG) {
      print("DEBUG", message, null);
    }
  }

  public void debug(String message, Throwable t) {
    if (DEBUG) {
      print("DEBUG", message, t);
    }
  }

  public void info(String message) {
    if (DEBUG) {
      print("INFO", message, null);
    }
  }

  public void info(Throwable t) {
    info(String.valueOf(t.getMessage()), t);
  }

  public void warn(String message) {
    print("WARN", message, null);
  }

  public void warn(Throwable t) {
    print("WARN", String.valueOf(t.getMessage()), t);
  }

  public void warn(String message, Throwable t) {
    print("WARN", message, t);
  }

  public void error(String message) {
    print("ERROR", message, null);
  }

  public void error(Throwable t) {
    print("ERROR", String.valueOf(t.getMessage()), t);
  }

  public void error(String message, Throwable t) {
    print("ERROR", message, t);
  }

  public void assertTrue(boolean value, Object message) {
    if (!value) {
      error("Assertion failed: " + message);
    }
  }

  private void print(String level, String message, Throwable t) {
    System.err.println(level + " " + myName + ": " + message + (t != null && t.getMessage() != null && !message.equals(t.getMessage()) ? ": " + t : ""));
  }

  public void info(String message, Throwable t) {
    if (DEBUG) {
      print("INFO", message, t);
    }
  }

  public boolean assertTrue(boolean value) {
    if (!value) {
      error("Assertion failed");
    }
    return value;
  }

  public boolean assertTrue(boolean value, String message) {
    if (!value) {
      error(message);
    }
    return value;
  }

  public void debug(Throwable t) {
    debug(String.valueOf(t));
  }
}
