/*
 * Collects a name and an access type for a new server and, once OK passes validation, builds a
 * WebServerConfig from them. The constructor sets up the combo and calls init, which asks
 * createCenterPanel for the form. doValidate keeps OK blocked while the name is blank.
 * showAndReturnResult shows the dialog modally and reads the fields only after OK. The
 * project-level flag given to the constructor is copied into the new server unchanged and has no
 * effect on the form.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.Component;
import java.awt.GridLayout;

/** Asks for the name and type of a new server. */
public class AddServerDialog extends DialogWrapper {
  /**
   * Copied into the server built by showAndReturnResult; the form itself never reads it.
   */
  private final boolean myProjectLevel;
  private final JTextField myNameField = new JTextField(20);
  /**
   * Offers the AccessType constants in declaration order; with a non-empty array JComboBox
   * preselects the first one.
   */
  private final JComboBox<AccessType> myTypeCombo = new JComboBox<>(AccessType.values());

  public AddServerDialog(Component parent, boolean projectLevel, @Nullable Project project) {
    super(project);
    myProjectLevel = projectLevel;
    setTitle(WDBundle.message("add.server.title"));
    myTypeCombo.setRenderer(new WebServerConfigForm.AccessTypeComboRenderer());
    // init builds the dialog's panels, so the fields and renderer above must already be set up
    // when it runs.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    // Two rows of label and control, with 5-pixel horizontal and vertical gaps between cells.
    JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
    JLabel nameLabel = new JLabel(WDBundle.message("add.server.name"));
    nameLabel.setLabelFor(myNameField);
    panel.add(nameLabel);
    panel.add(myNameField);
    JLabel typeLabel = new JLabel(WDBundle.message("add.server.type"));
    typeLabel.setLabelFor(myTypeCombo);
    panel.add(typeLabel);
    panel.add(myTypeCombo);
    return panel;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // Whitespace-only names count as empty, which matches the trim applied when the server is
    // built; the error is attached to the name field.
    return StringUtil.isEmptyOrSpaces(myNameField.getText()) ? new ValidationInfo(WDBundle.message("server.name.is.empty"), myNameField) : null;
  }

  /** The new server, or null when the dialog was cancelled. */
  @Nullable
  public WebServerConfig showAndReturnResult() {
    // A cancelled dialog returns here, before any config or id is created.
    if (!showAndGet()) {
      return null;
    }
    WebServerConfig server = new WebServerConfig();
    // An id is requested only after OK, so cancelled dialogs never ask for one.
    server.setId(WebServerConfig.getNextId());
    server.setName(myNameField.getText().trim());
    server.setIsProjectLevel(myProjectLevel);
    AccessType type = (AccessType)myTypeCombo.getSelectedItem();
    // Port and root folder start from the chosen type's defaults; a type that is not
    // protocol-based gets an empty root folder instead of a default.
    server.getFileTransferConfig().accessType = type;
    server.getFileTransferConfig().port = type.getDefaultPort();
    server.getFileTransferConfig().rootFolder = type.isProtocolBased() ? type.getDefaultRootFolder() : "";
    return server;
  }
}
