// Stands in for the host IDE's API: the log, warnings and errors printed to the error stream.
package com.intellij.openapi.diagnostic;

public class Logger {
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

  public void debug(String message) {
  }

  public void info(String message) {
  }

  public void info(String message, Throwable t) {
  }

  public void warn(String message) {
    System.err.println("WARN " + myName + ": " + message);
  }

  public void warn(String message, Throwable t) {
    System.err.println("WARN " + myName + ": " + message + (t != null ? ": " + t : ""));
  }

  public void error(String message) {
    System.err.println("ERROR " + myName + ": " + message);
  }

  public void error(String message, Throwable t) {
    System.err.println("ERROR " + myName + ": " + message + (t != null ? ": " + t : ""));
  }
}
