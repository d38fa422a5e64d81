// Stands in for the host IDE's API: shows a settings page in a window with OK and Cancel; on OK it applies the page.
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import host.FormTexts;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  /**
   * Opens the page. Called off the event thread (by the launcher), it first waits for the page to settle
   * and prints the texts it shows; without a display it opens no window.
   */
  public boolean editConfigurable(Project project, Configurable configurable) {
    return editConfigurable(project, configurable, null);
  }

  /** Opens the page as editConfigurable(project, configurable) does, running the initialization once it is open. */
  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    AtomicReference<JComponent> component = new AtomicReference<>();
    AtomicBoolean ok = new AtomicBoolean();
    Runnable openPage = () -> {
      component.set(open(configurable));
      if (advancedInitialization != null) {
        advancedInitialization.run();
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      openPage.run();
      return !GraphicsEnvironment.isHeadless() && showDialog(configurable, component.get());
    }
    try {
      SwingUtilities.invokeAndWait(openPage);
      ApplicationManager.getApplication().waitForIdle(20000);
      // Prints the texts of the opened page to the console, which the IDE does not do; it only
      // shows the page.
      SwingUtilities.invokeAndWait(() -> FormTexts.print(component.get(), configurable.getDisplayName(), System.out));
      if (!GraphicsEnvironment.isHeadless()) {
        SwingUtilities.invokeAndWait(() -> ok.set(showDialog(configurable, component.get())));
      }
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return ok.get();
  }

  /** The page's form; a page with child pages shows them as further tabs. */
  private static JComponent open(Configurable configurable) {
    JComponent component = configurable.createComponent();
    configurable.reset();
    if (!(configurable instanceof Configurable.Composite composite) || composite.getConfigurables().length == 0) {
      return component;
    }
    javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane();
    tabs.addTab(configurable.getDisplayName(), component);
    for (Configurable child : composite.getConfigurables()) {
      tabs.addTab(child.getDisplayName(), open(child));
    }
    return tabs;
  }

  private static java.util.List<Configurable> withChildren(Configurable configurable) {
    java.util.List<Configurable> result = new java.util.ArrayList<>(java.util.List.of(configurable));
    if (configurable instanceof Configurable.Composite composite) {
      result.addAll(java.util.Arrays.asList(composite.getConfigurables()));
    }
    return result;
  }

  private static boolean showDialog(Configurable configurable, JComponent component) {
    JDialog dialog = new JDialog((java.awt.Frame)null, configurable.getDisplayName(), true);
    AtomicBoolean ok = new AtomicBoolean();
    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> {
      try {
        for (Configurable page : withChildren(configurable)) {
          if (page.isModified()) {
            page.apply();
          }
        }
        ok.set(true);
        dialog.dispose();
      }
      catch (ConfigurationException ex) {
        // An apply error is printed to the console and the dialog stays open; the IDE shows the
        // message to the user instead.
        System.out.println("[" + configurable.getDisplayName() + "] " + ex.getMessage());
      }
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dialog.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    dialog.getContentPane().add(component, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.getRootPane().setDefaultButton(okButton);
    dialog.setSize(800, 600);
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    for (Configurable page : withChildren(configurable)) {
      page.disposeUIResources();
    }
    return ok.get();
  }
}
