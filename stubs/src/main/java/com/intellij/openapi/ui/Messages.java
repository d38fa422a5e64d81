// Stands in for the host IDE's API: message boxes, printed to the console.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

public class Messages {
  public static void showErrorDialog(String message, String title) {
    showErrorDialog(null, message, title);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    System.out.println("[" + title + "] ERROR: " + message);
  }
}
