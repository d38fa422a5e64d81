// Stands in for the host IDE's API: the form of a new remote interpreter: the connection's kind and its fields, the interpreter path and the path mappings.
package com.intellij.remote.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.util.PathMappingSettings;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CreateRemoteSdkForm<T extends RemoteSdkAdditionalData> extends JPanel {
  private final BundleAccessor myBundle;
  private final List<CredentialsType<?>> myTypes = new ArrayList<>();
  private final JComboBox<String> myTypeCombo = new JComboBox<>();
  private final JPanel myCards = new JPanel(new CardLayout());
  private final Map<String, Map<String, JTextField>> myFields = new LinkedHashMap<>();
  private final JTextField myInterpreterPath = new JTextField(30);
  private final JTextField myPathMappings = new JTextField(30);
  private String myHelpersPath;

  protected CreateRemoteSdkForm(Project project, RemoteSdkEditorContainer container, Runnable validator, BundleAccessor bundleAccessor) {
    super(new GridBagLayout());
    myBundle = bundleAccessor;
    myInterpreterPath.setName("interpreter-path");
    myPathMappings.setName("path-mappings");
    myTypeCombo.setName("connection-type");
    for (CredentialsLanguageContribution<?> contribution : getContributions()) {
      CredentialsType<?> type = contribution.getType();
      myTypes.add(type);
      myTypeCombo.addItem(type.getName());
      JPanel card = new JPanel(new GridBagLayout());
      Map<String, JTextField> fields = new LinkedHashMap<>();
      for (Map.Entry<String, String> field : defaultFields(type).entrySet()) {
        JTextField textField = new JTextField(field.getValue(), 30);
        textField.setName(field.getKey());
        fields.put(field.getKey(), textField);
        addRow(card, fields.size(), field.getKey() + ":", textField);
      }
      myFields.put(type.getName(), fields);
      myCards.add(card, type.getName());
    }
    myTypeCombo.addActionListener(e -> typeChanged());
    addRow(this, 0, "Connection type:", myTypeCombo);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = 1;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(myCards, constraints);
    addRow(this, 2, "Node.js interpreter path:", myInterpreterPath);
    addRow(this, 3, "Path mappings (local=remote;...):", myPathMappings);
    typeChanged();
  }

  private static Map<String, String> defaultFields(CredentialsType<?> type) {
    @SuppressWarnings("unchecked") CredentialsType<Object> objectType = (CredentialsType<Object>)type;
    return objectType.toFields(objectType.fromFields(Map.of()));
  }

  private static void addRow(JPanel panel, int row, String label, JComponent component) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = row;
    constraints.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(label), constraints);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    panel.add(component, constraints);
  }

  private void typeChanged() {
    CredentialsType<?> type = getSelectedType();
    if (type != null) {
      ((CardLayout)myCards.getLayout()).show(myCards, type.getName());
      String key = type.getName().startsWith("Docker") ? "remote.interpreter.docker.default.interpreter.path" : "remote.interpreter.default.interpreter.path";
      myInterpreterPath.setText(myBundle.message(key));
    }
  }

  private CredentialsType<?> getSelectedType() {
    int index = myTypeCombo.getSelectedIndex();
    return index < 0 ? null : myTypes.get(index);
  }

  protected abstract T doCreateSdkData(String interpreterPath);

  /** The kinds of connections offered: those the registered contributions support. */
  protected List<CredentialsLanguageContribution> getContributions() {
    return new ArrayList<>(CredentialsLanguageContribution.EP_NAME.getExtensionList());
  }

  /**
   * Does nothing in this stub, which has no temp files path field, unlike the IDE's form, which
   * shows or hides that field.
   */
  protected void setTempFilesPathVisible(boolean visible) {
  }

  protected String getInterpreterPath() {
    return myInterpreterPath.getText().trim();
  }

  public boolean isConnectionTypeSupported(CredentialsType<?> type) {
    return myTypes.contains(type);
  }

  /** Shows the data of an existing interpreter. */
  public void init(T data) {
    CredentialsType<?> type = data.getRemoteConnectionType();
    myTypeCombo.setSelectedItem(type.getName());
    @SuppressWarnings("unchecked") CredentialsType<Object> objectType = (CredentialsType<Object>)type;
    objectType.toFields(data.connectionCredentials().getConnectionKey()).forEach((name, value) -> {
      JTextField field = myFields.get(type.getName()).get(name);
      if (field != null) {
        field.setText(value);
      }
    });
    myInterpreterPath.setText(data.getInterpreterPath());
    myHelpersPath = data.getHelpersPath();
    myPathMappings.setText(String.join(";", data.getPathMappings().getPathMappings().stream().map(Object::toString).toList()));
  }

  public String getValidationError() {
    if (getSelectedType() == null) {
      return "Choose a connection type";
    }
    if (getInterpreterPath().isEmpty()) {
      return "Specify the interpreter path";
    }
    return null;
  }

  public ValidationInfo validateRemoteInterpreter() {
    String error = getValidationError();
    return error == null ? null : new ValidationInfo(error);
  }

  public void updateHelpersPath(String helpersPath) {
    myHelpersPath = helpersPath;
  }

  /** Takes what a connection test found out (the helpers folder it made). */
  public void updateModifiedValues(RemoteSdkProperties properties) {
    myHelpersPath = properties.getHelpersPath();
  }

  @SuppressWarnings("unchecked")
  protected T createSdkDataInner() {
    CredentialsType<?> type = getSelectedType();
    if (type == null) {
      return null;
    }
    Map<String, String> fields = new LinkedHashMap<>();
    myFields.get(type.getName()).forEach((name, field) -> fields.put(name, field.getText().trim()));
    T data = doCreateSdkData(getInterpreterPath());
    CredentialsType<Object> objectType = (CredentialsType<Object>)type;
    data.connectionCredentials().setCredentials(objectType.getCredentialsKey(), objectType.fromFields(fields));
    PathMappingSettings mappings = new PathMappingSettings();
    for (String mapping : myPathMappings.getText().split(";")) {
      int eq = mapping.indexOf('=');
      if (eq > 0) {
        mappings.add(new PathMappingSettings.PathMapping(mapping.substring(0, eq).trim(), mapping.substring(eq + 1).trim()));
      }
    }
    data.setPathMappings(mappings);
    data.setHelpersPath(myHelpersPath);
    return data;
  }

  public T createSdkData() throws RemoteSdkException {
    T data = createSdkDataInner();
    if (data == null) {
      throw new RemoteSdkException(getValidationError());
    }
    return data;
  }

  public JComponent getPreferredFocusedComponent() {
    return myTypeCombo;
  }
}
