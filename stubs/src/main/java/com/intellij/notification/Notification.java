// Stands in for the host IDE's API: a notification, printed to the console when shown; with a display, one with links opens a window where they are clicked.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.util.function.Consumer;

public class Notification {
  /** The name of a notification's window: the launcher ends once these are closed. */
  public static final String WINDOW_NAME = "notificationWindow";
  private static volatile Consumer<Notification> ourHeadlessUser;
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private final NotificationListener myListener;
  private boolean myImportant;
  private JFrame myWindow;

  public Notification(String groupId, String title, String content, NotificationType type, NotificationListener listener) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
    myListener = listener;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getContent() {
    return myContent;
  }

  public NotificationListener getListener() {
    return myListener;
  }

  /** Prints the notification; one with links and a listener is shown in a window whose links a click hands to the listener. */
  public void notify(Project project) {
    String text = (myTitle == null || myTitle.isEmpty() ? "" : myTitle + ": ") + myContent;
    System.out.println("[" + myGroupId + "] " + myType + ": " + text);
    if (myListener == null || !text.contains("<a ")) {
      return;
    }
    if (GraphicsEnvironment.isHeadless()) {
      Consumer<Notification> user = ourHeadlessUser;
      if (user != null) {
        user.accept(this);
      }
      return;
    }
    SwingUtilities.invokeLater(() -> {
      JEditorPane pane = new JEditorPane("text/html", "<html>" + text + "</html>");
      pane.setEditable(false);
      pane.addHyperlinkListener(event -> myListener.hyperlinkUpdate(this, event));
      myWindow = new JFrame(myGroupId);
      myWindow.setName(WINDOW_NAME);
      myWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      myWindow.getContentPane().add(pane);
      myWindow.setSize(500, 150);
      myWindow.setLocationRelativeTo(null);
      myWindow.setVisible(true);
    });
  }

  public void hideBalloon() {
    if (myWindow != null) {
      myWindow.dispose();
    }
  }

  /**
   * Only the window is hidden here; the host's expire also marks the notification expired.
   */
  public void expire() {
    hideBalloon();
  }

  /** Without a display, a notification with links is handed to this user (a test), who clicks one through the listener. */
  public static void setHeadlessUser(Consumer<Notification> user) {
    ourHeadlessUser = user;
  }

  public boolean isImportant() {
    return myImportant;
  }

  public void setImportant(boolean important) {
    myImportant = important;
  }
}
