package com.jetbrains.nodejs;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Icons;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Action which allows to specify target NodeJS they want to use in a project.
 */
public class UpdateNodeJSVersionAction extends AnAction {
  public void actionPerformed(final AnActionEvent e) {
    final Project project = e.getData(PlatformDataKeys.PROJECT);
    final NodeJSConfigParameters parameters = new NodeJSConfigParameters(project);
    parameters.show();
    if (parameters.getExitCode() != 0) return;
    final NodeJSSupportSettings settings = NodeJSSupportSettings.getInstance(project);
    final String oldNodePath = settings.getNodePath();
    final String newNodePath = parameters.getNodeJSLocation();
    final List<Runnable> actions = new ArrayList<Runnable>();
    final Module[] modules = ModuleManager.getInstance(project).getModules();
    settings.setNodePath(newNodePath);
    if (modules.length != 1) {
      return;
    }

    for (Module module : modules) {
      final ModuleRootManager manager = ModuleRootManager.getInstance(module);
      ModifiableRootModel model = null;
      if (!StringUtil.isEmpty(oldNodePath) && !oldNodePath.equals(newNodePath)) {
        final ContentEntry[] contentEntries = manager.getContentEntries();
        for (final ContentEntry contentEntry : contentEntries) {
          final VirtualFile contentEntryFile = contentEntry.getFile();
          if (contentEntryFile != null && contentEntryFile.getPath().equals(oldNodePath)) {
            model = manager.getModifiableModel();
            final ModifiableRootModel removalModel = model;
            final Runnable remover = new Runnable() {
              @Override
              public void run() {
                removalModel.removeContentEntry(contentEntry);
              }
            };
            actions.add(remover);
            break;
          }
        }
      }
      if (!StringUtil.isEmpty(newNodePath) && !newNodePath.equals(oldNodePath)) {
        model = addDependency(newNodePath, actions, manager, model);
      }
      if (model != null) {
        final ModifiableRootModel committedModel = model;
        actions.add(new Runnable() {
          public void run() {
            committedModel.commit();
          }
        });
      }
      if (actions.size() > 0) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            for (Runnable action : actions) {
              action.run();
            }
          }
        });
      }
    }

  }

  private ModifiableRootModel addDependency(final String newNodePath, final List<Runnable> actions, final ModuleRootManager manager, ModifiableRootModel model) {
    if (!StringUtil.isEmpty(newNodePath)) {
      if (model == null) {
        model = manager.getModifiableModel();
      }
      final ModifiableRootModel addModel = model;
      final VirtualFile newNodePathFile = VfsUtil.findRelativeFile(newNodePath, null);
      if (newNodePathFile != null) {
        final Runnable creator = new Runnable() {
          public void run() {
            final ContentEntry entry = addModel.addContentEntry(newNodePathFile);
            entry.addExcludeFolder(entry.getUrl() + "/test");
            entry.addExcludeFolder(entry.getUrl() + "/deps");
          }
        };
        actions.add(creator);
      }
    }
    return model;
  }

  public void update(final AnActionEvent e) {
    super.update(e);
    e.getPresentation().setIcon(Icons.XML_TAG_ICON);
  }

  static class NodeJSConfigParameters extends DialogWrapper {
    private JPanel myPanel;

    private ComboboxWithBrowseButton nodeJSLocation;
    private JLabel nodeJSLocationLabel;
    private JTable installedModules;

    {
      // builds the form components before the constructor body uses them
      $$$setupUI$$$();
    }

    NodeJSConfigParameters(final Project project) {
      super(project);
      setModal(true);
      setTitle("Specify NodeJS location");
      nodeJSLocation.getComboBox().setEditable(true);
      nodeJSLocation.getComboBox().getEditor().setItem(NodeJSSupportSettings.getInstance(project).getNodePath());
      nodeJSLocationLabel.setLabelFor(nodeJSLocation.getComboBox());
      nodeJSLocation.addBrowseFolderListener(project, new FileChooserDescriptor(false, true, false, false, false, false) {
        public boolean isFileSelectable(VirtualFile file) {
          if (file.isDirectory()) {
            return file.getName().indexOf("node") != -1;
          }
          return false;
        }
      });
      init();
    }

    protected JComponent createCenterPanel() {
      return myPanel;
    }
    String getNodeJSLocation() {
      return (String)nodeJSLocation.getComboBox().getEditor().getItem();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
      final JPanel panel1 = new JPanel();
      myPanel = panel1;
      panel1.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      nodeJSLocationLabel = new JLabel();
      nodeJSLocationLabel.setText("Node JS location:");
      nodeJSLocationLabel.setDisplayedMnemonic('N');
      nodeJSLocationLabel.setDisplayedMnemonicIndex(0);
      panel1.add(nodeJSLocationLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
      panel1.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      nodeJSLocation = new ComboboxWithBrowseButton();
      panel1.add(nodeJSLocation, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final JLabel label1 = new JLabel();
      label1.setVisible(false);
      label1.setText("Installed modules:");
      panel1.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final JScrollPane scrollPane1 = new JScrollPane();
      scrollPane1.setVisible(false);
      panel1.add(scrollPane1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      installedModules = new JTable();
      scrollPane1.setViewportView(installedModules);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
      return myPanel;
    }
  }

}
