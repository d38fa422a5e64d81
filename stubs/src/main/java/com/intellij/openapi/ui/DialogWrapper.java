// Stands in for the host IDE's API: a dialog with OK and Cancel that validates before OK; without a display, show() opens nothing.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

/**
 * A Swing dialog whose OK action runs doValidate and then doOKAction, which closes with
 * OK_EXIT_CODE; the exit code stays CANCEL_EXIT_CODE until a close. On a headless machine show()
 * opens nothing and only hands the wrapper to the user set by setHeadlessUser, who can fill it in
 * and click OK.
 */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private static final String WRAPPER_PROPERTY = "DialogWrapper";

  private final Action myOKAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      ValidationInfo info = doValidate();
      if (info != null) {
        // A failed validation is only printed to the console here and keeps the dialog open, while
        // the IDE shows the message inside the dialog.
        System.out.println("[" + getTitle() + "] " + info.message);
        return;
      }
      doOKAction();
    }
  };
  private final Action myCancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };
  private final JPanel myContentPanel = new JPanel(new BorderLayout());
  private String myTitle;
  private int myExitCode = CANCEL_EXIT_CODE;
  private boolean myModal = true;
  private JDialog myDialog;
  /**
   * This disposable does nothing and close() never disposes it, unlike the IDE, where the dialog's
   * disposable is disposed when the dialog closes.
   */
  private final com.intellij.openapi.Disposable myDisposable = () -> { };
  private static volatile java.util.function.Consumer<DialogWrapper> ourHeadlessUser;

  protected DialogWrapper(Project project) {
    myContentPanel.putClientProperty(WRAPPER_PROPERTY, this);
  }

  protected DialogWrapper(Project project, boolean canBeParent) {
    this(project);
  }

  /** Disposed with the dialog: what the dialog's parts release. */
  public com.intellij.openapi.Disposable getDisposable() {
    return myDisposable;
  }

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  protected void init() {
    myContentPanel.add(createCenterPanel(), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(new JButton(myOKAction));
    buttons.add(new JButton(myCancelAction));
    myContentPanel.add(buttons, BorderLayout.SOUTH);
  }

  protected abstract JComponent createCenterPanel();

  protected ValidationInfo doValidate() {
    return null;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setModal(boolean modal) {
    myModal = modal;
  }

  protected void setOKButtonText(String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  public Action getOKAction() {
    return myOKAction;
  }

  public JComponent getContentPanel() {
    return myContentPanel;
  }

  /** Presses the OK button: validates, then performs OK. */
  public void clickDefaultButton() {
    if (myOKAction.isEnabled()) {
      myOKAction.actionPerformed(null);
    }
  }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    myExitCode = exitCode;
    if (myDialog != null) {
      myDialog.dispose();
    }
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public void show() {
    if (GraphicsEnvironment.isHeadless()) {
      java.util.function.Consumer<DialogWrapper> user = ourHeadlessUser;
      if (user != null) {
        user.accept(this);
      }
      return;
    }
    myDialog = new JDialog((java.awt.Frame)null, myTitle, myModal);
    myDialog.setContentPane(myContentPanel);
    myDialog.pack();
    myDialog.setLocationRelativeTo(null);
    myDialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public static DialogWrapper findInstance(Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      if (c instanceof JComponent jComponent && jComponent.getClientProperty(WRAPPER_PROPERTY) instanceof DialogWrapper wrapper) {
        return wrapper;
      }
    }
    return null;
  }

  public void pack() {
    if (myDialog != null) {
      myDialog.pack();
    }
  }

  /** Without a display, a shown dialog is handed to this user (a test), who fills it in and closes it. */
  public static void setHeadlessUser(java.util.function.Consumer<DialogWrapper> user) {
    ourHeadlessUser = user;
  }

  /** The "do not ask again" box of a question. */
  public interface DoNotAskOption {
    boolean isToBeShown();

    void setToBeShown(boolean toBeShown, int exitCode);

    boolean canBeHidden();

    boolean shouldSaveOptionsOnCancel();

    String getDoNotShowMessage();
  }
}
