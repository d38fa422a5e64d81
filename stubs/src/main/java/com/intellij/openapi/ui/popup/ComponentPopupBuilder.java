// Stands in for the host IDE's API: builds a popup around a component: a window with the caption over the component; without a display, show() opens nothing.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

public class ComponentPopupBuilder {
  private final JComponent myContent;
  private String myTitle;
  private Computable<Boolean> myCancelCallback;

  ComponentPopupBuilder(JComponent content) {
    myContent = content;
  }

  public ComponentPopupBuilder setTitle(String title) {
    myTitle = title;
    return this;
  }

  public ComponentPopupBuilder setCancelCallback(Computable<Boolean> callback) {
    myCancelCallback = callback;
    return this;
  }

  /**
   * This setter and the seven below it ignore their argument and only return the builder, unlike
   * the host's builder, where each one changes how the popup behaves.
   */
  public ComponentPopupBuilder setMovable(boolean movable) {
    return this;
  }

  public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
    return this;
  }

  public ComponentPopupBuilder setFocusable(boolean focusable) {
    return this;
  }

  public ComponentPopupBuilder setFocusOwners(Component[] focusOwners) {
    return this;
  }

  public ComponentPopupBuilder setModalContext(boolean modal) {
    return this;
  }

  public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) {
    return this;
  }

  public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) {
    return this;
  }

  public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) {
    return this;
  }

  public JBPopup createPopup() {
    return new ComponentPopup(myContent, myTitle, myCancelCallback);
  }

  static class ComponentPopup implements JBPopup {
    private final JPanel myPanel = new JPanel(new BorderLayout());
    private final JLabel myCaption;
    private final Computable<Boolean> myCancelCallback;
    private JWindow myWindow;
    private boolean myVisible;
    private boolean myDisposed;

    ComponentPopup(JComponent content, String title, Computable<Boolean> cancelCallback) {
      myCaption = new JLabel(title);
      myCaption.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
      myCancelCallback = cancelCallback;
      myPanel.setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
      myPanel.add(myCaption, BorderLayout.NORTH);
      myPanel.add(content, BorderLayout.CENTER);
    }

    @Override
    public JComponent getContent() {
      return myPanel;
    }

    @Override
    public void show(RelativePoint point) {
      myVisible = true;
      if (GraphicsEnvironment.isHeadless()) {
        return;
      }
      myWindow = new JWindow();
      myWindow.setContentPane(myPanel);
      myWindow.pack();
      myWindow.setLocation(point.getScreenPoint());
      myWindow.setVisible(true);
    }

    @Override
    public void cancel() {
      if (myCancelCallback == null || myCancelCallback.compute()) {
        Disposer.dispose(this);
      }
    }

    @Override
    public void pack(boolean width, boolean height) {
      // Both flags are ignored and the whole window is packed again, unlike the host's popup,
      // which packs only the dimensions that are asked for.
      if (myWindow != null) {
        myWindow.pack();
      }
    }

    @Override
    public void setCaption(String caption) {
      myCaption.setText(caption);
    }

    @Override
    public boolean isVisible() {
      return myVisible;
    }

    @Override
    public boolean isDisposed() {
      return myDisposed;
    }

    @Override
    public void dispose() {
      myDisposed = true;
      myVisible = false;
      if (myWindow != null) {
        myWindow.dispose();
      }
    }
  }
}
