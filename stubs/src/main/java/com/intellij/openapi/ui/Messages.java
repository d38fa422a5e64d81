// Stands in for the host IDE's API: message boxes, printed to the console.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.awt.Component;

public class Messages {
  public static final int YES = 0;
  public static final int NO = 1;
  public static final String YES_BUTTON = "Yes";
  public static final String NO_BUTTON = "No";

  public static Icon getQuestionIcon() {
    // Null here, unlike IntelliJ, which returns its question icon.
    return null;
  }

  /** Answers yes: there is nobody to ask here; the question is printed. */
  public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon, DialogWrapper.DoNotAskOption doNotAsk) {
    System.out.println("[" + title + "] " + message + " " + yesText);
    // Always gives yes without asking, unlike IntelliJ, whose dialog returns the button the user
    // pressed.
    return YES;
  }

  public static void showInfoMessage(String message, String title) {
    System.out.println("[" + title + "] " + message);
  }

  public static void showErrorDialog(Component component, String message) {
    System.out.println("ERROR: " + message);
  }

  public static void showWarningDialog(Project project, String message, String title) {
    System.out.println("[" + title + "] WARNING: " + message);
  }

  /** Asks for a password; without a display there is nobody to ask and it gives null. */
  public static String showPasswordDialog(Project project, String message, String title, Icon icon) {
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      return null;
    }
    javax.swing.JPasswordField field = new javax.swing.JPasswordField(20);
    int answer = javax.swing.JOptionPane.showConfirmDialog(null, new Object[]{message, field}, title, javax.swing.JOptionPane.OK_CANCEL_OPTION);
    return answer == javax.swing.JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
  }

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
