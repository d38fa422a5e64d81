// Stands in for the host IDE's API: a logger; warnings and errors go to standard error.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String myCategory;

  protected Logger(String category) {
    myCategory = category;
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public static Logger getInstance(Class<?> aClass) {
    return new Logger("#" + aClass.getName());
  }

  public boolean isDebugEnabled() {
    return false;
  }

  public void debug(String message) {
  }

  public void info(String message) {
  }

  public void info(Throwable t) {
  }

  public void info(String message, Throwable t) {
  }

  public void warn(String message) {
    System.err.println("WARN " + myCategory + ": " + message);
  }

  public void warn(Throwable t) {
    warn(String.valueOf(t));
  }

  public void warn(String message, Throwable t) {
    warn(message + ": " + t);
  }

  public void error(String message) {
    System.err.println("ERROR " + myCategory + ": " + message);
  }

  public void error(Throwable t) {
    error(String.valueOf(t));
  }

  public void error(String message, Throwable t) {
    error(message + ": " + t);
  }
}
