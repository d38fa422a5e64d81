// Stands in for the host IDE's API: message boxes, printed to the console.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

public class Messages {
  public static final int OK = 0;
  public static final int CANCEL = 2;

  private static volatile Integer ourTestAnswer;

  /** The answer a test gives to the OK/Cancel questions; without one nobody answers them here, which is Cancel. */
  public static void setTestAnswer(Integer answer) {
    ourTestAnswer = answer;
  }

  public static javax.swing.Icon getInformationIcon() {
    return null;
  }

  public static int showOkCancelDialog(String message, String title, javax.swing.Icon icon) {
    Integer answer = ourTestAnswer;
    System.out.println("[" + title + "] " + message + " -> " + (answer != null && answer == OK ? "OK" : "Cancel"));
    return answer == null ? CANCEL : answer;
  }

  public static void showErrorDialog(String message, String title) {
    showErrorDialog(null, message, title);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    System.out.println("[" + title + "] ERROR: " + message);
  }
}
