/*
 * Editing form for one server's excluded paths, held in a list model and backed by the per-server
 * map in SharedDataHolder. The user types or browses a path into the field and adds it as local or
 * remote, and Remove drops the selected entries. reset loads the map's entry for the current
 * server through PublishConfig.cloneExcludedPaths, isModified compares the list with that entry,
 * and apply or applyTo writes the list back through cloneExcludedPaths. The shared map changes
 * only on those writes, not while the list is edited.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;

/** The paths a server never gets: local files and folders, and paths on the server. */
public class ExcludedPathsConfigurableForm {
  /**
   * Supplies the id of the server being edited; it is read again on each reset, apply and
   * isModified, so the form follows whatever id the provider gives at that time.
   */
  private final DeploymentConfigurableTabProvider.ServerStateProvider myServerStateProvider;
  private final SharedDataHolder mySharedData;
  private final DefaultListModel<ExcludedPath> myPaths = new DefaultListModel<>();
  private final JList<ExcludedPath> myList = new JList<>(myPaths);
  private final TextFieldWithBrowseButton myPathField = new TextFieldWithBrowseButton();
  private final JPanel myContentPane = new JPanel(new BorderLayout());

  public ExcludedPathsConfigurableForm(Project project, DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                                       SharedDataHolder sharedData, Disposable parentDisposable) {
    myServerStateProvider = serverStateProvider;
    mySharedData = sharedData;
    // Each entry's text is a message picked by whether the path is local or remote, with the path
    // as its argument.
    myList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
        ExcludedPath path = (ExcludedPath)value;
        String text = WDBundle.message(path.isLocal() ? "excluded.paths.local" : "excluded.paths.remote", path.getPath());
        return super.getListCellRendererComponent(list, text, index, selected, focus);
      }
    });
    // Browsing picks only a single local folder; remote paths have to be typed.
    myPathField.addBrowseFolderListener(WDBundle.message("excluded.paths.choose.local"), null, project,
                                        FileChooserDescriptorFactory.createSingleFolderDescriptor());
    JButton addLocal = new JButton(WDBundle.message("excluded.paths.add.local"));
    addLocal.addActionListener(e -> addPath(true));
    JButton addRemote = new JButton(WDBundle.message("excluded.paths.add.remote"));
    addRemote.addActionListener(e -> addPath(false));
    JButton remove = new JButton(WDBundle.message("excluded.paths.remove"));
    // The selection is read first, then removeElement drops the first element equal to each
    // selected value.
    remove.addActionListener(e -> myList.getSelectedValuesList().forEach(myPaths::removeElement));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(addLocal);
    buttons.add(addRemote);
    buttons.add(remove);
    JPanel top = new JPanel();
    top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
    JLabel label = new JLabel(WDBundle.message("excluded.paths.path.label"));
    label.setLabelFor(myPathField);
    top.add(label);
    top.add(myPathField);
    top.add(buttons);
    // BoxLayout lines children up by alignmentX, so all are set to the left edge.
    for (Component component : top.getComponents()) {
      ((JComponent)component).setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    myContentPane.add(top, BorderLayout.NORTH);
    myContentPane.add(new JScrollPane(myList), BorderLayout.CENTER);
  }

  private void addPath(boolean local) {
    // Blank input adds nothing; the field is cleared only after an add, and duplicate paths are
    // not checked.
    String path = myPathField.getText().trim();
    if (!StringUtil.isEmpty(path)) {
      myPaths.addElement(new ExcludedPath(local, path));
      myPathField.setText("");
    }
  }

  public JComponent getContentPane() {
    return myContentPane;
  }

  public JComponent getPreferredFocusedComponent() {
    return myPathField.getTextField();
  }

  private List<ExcludedPath> getStored() {
    // A server without an entry in the map counts as having no excluded paths.
    List<ExcludedPath> stored = mySharedData.getExcludedPaths().get(myServerStateProvider.getServerId());
    return stored == null ? Collections.emptyList() : stored;
  }

  public boolean isModified() {
    // List.equals compares element by element, so the same paths in a different order count as
    // modified.
    return !Collections.list(myPaths.elements()).equals(getStored());
  }

  public void apply() {
    applyTo(myServerStateProvider.getServerId());
  }

  /**
   * Stores the list under the given server's id instead of the one the provider reports.
   */
  public void applyTo(SettingsDeployable server) {
    applyTo(server.getId());
  }

  private void applyTo(String serverId) {
    // Replaces the map entry with a list that cloneExcludedPaths builds from the model's elements,
    // in list order.
    mySharedData.getExcludedPaths().put(serverId, PublishConfig.cloneExcludedPaths(Collections.list(myPaths.elements())));
  }

  public void reset() {
    // The model is emptied first so reset fully replaces any unapplied edits.
    myPaths.clear();
    myPaths.addAll(PublishConfig.cloneExcludedPaths(getStored()));
  }

  /** Excluded paths do not change how a server is shown in the list. */
  public void addItemPresentationChangeListener(DeploymentConfigurableTab.ItemPresentationChangeListener listener, Disposable parentDisposable) {
  }
}
