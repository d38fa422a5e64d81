/*
 * Shows the path mappings saved for one remote server in the project as a read-only text field,
 * and lets the user edit them as text in a dialog opened by the field's button. updateServerId
 * selects the server and refreshes the text; clearAndHide deselects it and hides the field. When
 * the dialog is confirmed, the typed lines are parsed and replace the server's saved mappings, and
 * the field is refreshed.
 */
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.remote.RemoteMappingsManager;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The path mappings that the user set for a remote server in the project, shown in a field; its button edits them (local=remote, one
 * a line) in a dialog.
 */
public class RemoteMappingsField {
  private final Project myProject;
  private final String myPrefix;
  private final TextFieldWithBrowseButton myField = new TextFieldWithBrowseButton();
  /**
   * Null while no server is chosen; editMappings then returns at once, so the button does nothing.
   */
  private String myServerId;

  public RemoteMappingsField(Project project, String prefix, Consumer<String> errorConsumer, Disposable parentDisposable) {
    myProject = project;
    myPrefix = prefix;
    // The text cannot be typed into, so mappings change only through the dialog.
    myField.getTextField().setEditable(false);
    myField.addActionListener(e -> editMappings());
  }

  /** What the dialog says above the mappings of the server. */
  protected JComponent getDescriptionComponent(String serverId) {
    return new JLabel("Path mappings for " + serverId);
  }

  public TextFieldWithBrowseButton getField() {
    return myField;
  }

  public void updateServerId(String serverId) {
    myServerId = serverId;
    // The field shows each mapping's string form, joined with "; ".
    myField.setText(getMappings().stream().map(Object::toString).collect(Collectors.joining("; ")));
    myField.setVisible(true);
  }

  public void clearAndHide() {
    myServerId = null;
    myField.setText("");
    myField.setVisible(false);
  }

  private List<PathMappingSettings.PathMapping> getMappings() {
    RemoteMappingsManager.Mappings mappings = RemoteMappingsManager.getInstance(myProject).getForServer(myPrefix, myServerId);
    // A server with no saved mappings gives an empty list, so the field and the dialog start
    // empty.
    return mappings == null ? List.of() : mappings.getSettings();
  }

  private void editMappings() {
    if (myServerId == null) {
      return;
    }
    JTextArea text = new JTextArea(getMappings().stream().map(Object::toString).collect(Collectors.joining("\n")), 5, 40);
    DialogWrapper dialog = new DialogWrapper(myProject) {
      {
        setTitle("Edit Path Mappings");
        // init() builds the dialog and calls createCenterPanel, so it must come after the title is
        // set.
        init();
      }

      @Override
      protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getDescriptionComponent(myServerId), BorderLayout.NORTH);
        panel.add(text, BorderLayout.CENTER);
        return panel;
      }
    };
    // showAndGet is true only when the user confirms; cancelling leaves the saved mappings as they
    // were.
    if (dialog.showAndGet()) {
      List<PathMappingSettings.PathMapping> mappings = new ArrayList<>();
      for (String line : text.getText().split("\n")) {
        int eq = line.indexOf('=');
        if (eq > 0) {
          mappings.add(new PathMappingSettings.PathMapping(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
        }
      }
      RemoteMappingsManager manager = RemoteMappingsManager.getInstance(myProject);
      // Stores the parsed list as the server's whole set, so lines the user deleted are gone from
      // it.
      manager.setForServer(manager.create(myPrefix, myServerId, mappings));
      // Reloads the field text from the newly stored mappings.
      updateServerId(myServerId);
    }
  }
}
