// Stands in for the host IDE's API: a dialog with OK and Cancel around a panel, shown as a DialogWrapper.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class DialogBuilder {
  private final JPanel myPanel = new JPanel(new BorderLayout());
  private Runnable myOkOperation;
  private final DialogWrapper myDialogWrapper = new DialogWrapper(null) {
    {
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      return myPanel;
    }

    @Override
    protected void doOKAction() {
      if (myOkOperation != null) {
        myOkOperation.run();
      }
      else {
        super.doOKAction();
      }
    }
  };

  public void setTitle(String title) {
    myDialogWrapper.setTitle(title);
  }

  public void setNorthPanel(JComponent panel) {
    myPanel.add(panel, BorderLayout.NORTH);
  }

  public void setDimensionServiceKey(String key) {
  }

  /**
   * Ignored here; the IDE focuses this component when the dialog opens.
   */
  public void setPreferredFocusComponent(JComponent component) {
  }

  public void setOkActionEnabled(boolean enabled) {
    myDialogWrapper.getOKAction().setEnabled(enabled);
  }

  /** Runs on OK instead of closing the dialog. */
  public void setOkOperation(Runnable operation) {
    myOkOperation = operation;
  }

  public DialogWrapper getDialogWrapper() {
    return myDialogWrapper;
  }

  public int showModal(boolean modal) {
    myDialogWrapper.setModal(modal);
    myDialogWrapper.show();
    return myDialogWrapper.getExitCode();
  }
}
