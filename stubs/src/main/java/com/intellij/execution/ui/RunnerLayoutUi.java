// Stands in for the host IDE's API: the tabs of a debugger window; each tab lays its contents out left, center, right and bottom.
package com.intellij.execution.ui;

import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.Disposable;
import com.intellij.ui.content.Content;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

public class RunnerLayoutUi {
  private final JTabbedPane myTabs = new JTabbedPane();
  private final Map<Integer, JPanel> myTabPanels = new HashMap<>();
  private final Disposable myContentManager = () -> { };
  private final Defaults myDefaults = new Defaults();

  public final class Defaults {
    public Defaults initTabDefaults(int tabId, String displayName, Icon icon) {
      myTabs.addTab(displayName, icon, tab(tabId));
      return this;
    }
  }

  public Defaults getDefaults() {
    return myDefaults;
  }

  public Disposable getContentManager() {
    return myContentManager;
  }

  public Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus) {
    return new Content(component, displayName);
  }

  /**
   * Here right lands in the center and defaultIsMinimized is ignored; the platform's grid keeps
   * each place and can minimize.
   */
  public Content addContent(Content content, int defaultTabId, PlaceInGrid defaultPlace, boolean defaultIsMinimized) {
    JPanel tab = tab(defaultTabId);
    JComponent component = content.getComponent();
    if (defaultPlace == PlaceInGrid.center && tab.getComponentCount() > 0) {
      // what stands left so far shares the tab with the center in a split
      JComponent left = (JComponent)tab.getComponent(0);
      tab.removeAll();
      tab.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, component), BorderLayout.CENTER);
    }
    else {
      tab.add(component, defaultPlace == PlaceInGrid.bottom ? BorderLayout.SOUTH : BorderLayout.CENTER);
    }
    return content;
  }

  /** The window's component: the tabs. */
  public JComponent getComponent() {
    return myTabs;
  }

  private JPanel tab(int tabId) {
    return myTabPanels.computeIfAbsent(tabId, id -> new JPanel(new BorderLayout()));
  }
}
