// Stands in for the host IDE's API: a label that looks like a link and tells its listeners when clicked.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class extends JLabel and shows the link as HTML anchor markup, whereas the IDE's class
 * paints the link text itself.
 */
public class HyperlinkLabel extends JLabel {
  private final List<HyperlinkListener> myListeners = new CopyOnWriteArrayList<>();
  private String myLinkText;

  public HyperlinkLabel() {
    this("");
  }

  public HyperlinkLabel(String text) {
    setHyperlinkText(text);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        HyperlinkEvent event = new HyperlinkEvent(HyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null, myLinkText);
        for (HyperlinkListener listener : myListeners) {
          listener.hyperlinkUpdate(event);
        }
      }
    });
  }

  public void setHyperlinkText(String text) {
    myLinkText = text;
    setText(text == null ? null : "<html><a href=''>" + text + "</a></html>");
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    myListeners.add(listener);
  }
}
