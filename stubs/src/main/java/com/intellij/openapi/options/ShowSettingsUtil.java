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
    AtomicReference<JComponent> component = new AtomicReference<>();
    AtomicBoolean ok = new AtomicBoolean();
    if (SwingUtilities.isEventDispatchThread()) {
      component.set(open(configurable));
      return !GraphicsEnvironment.isHeadless() && showDialog(configurable, component.get());
    }
    try {
      SwingUtilities.invokeAndWait(() -> component.set(open(configurable)));
      ApplicationManager.getApplication().waitForIdle(20000);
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

  private static JComponent open(Configurable configurable) {
    JComponent component = configurable.createComponent();
    configurable.reset();
    return component;
  }

  private static boolean showDialog(Configurable configurable, JComponent component) {
    JDialog dialog = new JDialog((java.awt.Frame)null, configurable.getDisplayName(), true);
    AtomicBoolean ok = new AtomicBoolean();
    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> {
      try {
        if (configurable.isModified()) {
          configurable.apply();
        }
        ok.set(true);
        dialog.dispose();
      }
      catch (ConfigurationException ex) {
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
    configurable.disposeUIResources();
    return ok.get();
  }
}
