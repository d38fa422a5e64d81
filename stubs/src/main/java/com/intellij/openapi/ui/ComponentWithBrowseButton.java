// Stands in for the host IDE's API: a component with a browse button beside it.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.event.ActionEvent;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.event.ActionListener;

/**
 * A panel with the component in the centre and a plain "..." JButton to its east; setEnabled
 * passes the state to both, and BrowseFolderActionListener opens the file chooser at the path
 * typed so far and writes the chosen file's path back through the accessor.
 */
public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final JButton myBrowseButton = new JButton("...");

  public ComponentWithBrowseButton(Comp component) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myBrowseButton, BorderLayout.EAST);
  }

  public Comp getChildComponent() {
    return myComponent;
  }

  /** The listener hears the browse button. */
  public void addActionListener(ActionListener listener) {
    myBrowseButton.addActionListener(listener);
  }

  public JButton getButton() {
    return myBrowseButton;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myComponent.setEnabled(enabled);
    myBrowseButton.setEnabled(enabled);
  }

  /** Picks a file with the file chooser and puts its path into the component. */
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    private final String myTitle;
    private final ComponentWithBrowseButton<T> myTextComponent;
    private final Project myProject;
    private final FileChooserDescriptor myDescriptor;
    private final TextComponentAccessor<T> myAccessor;

    /**
     * The description argument is ignored in this stub, while the IDE's listener shows it in the
     * file chooser.
     */
    public BrowseFolderActionListener(String title, String description, ComponentWithBrowseButton<T> textField, Project project,
                                      FileChooserDescriptor descriptor, TextComponentAccessor<T> accessor) {
      myTitle = title;
      myTextComponent = textField;
      myProject = project;
      myDescriptor = descriptor;
      myAccessor = accessor;
    }

    protected VirtualFile getInitialFile() {
      String path = myAccessor.getText(myTextComponent.getChildComponent());
      return path == null || path.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(path));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      myDescriptor.setTitle(myTitle);
      VirtualFile file = FileChooser.chooseFile(myDescriptor, myTextComponent, myProject, getInitialFile());
      if (file != null) {
        myAccessor.setText(myTextComponent.getChildComponent(), FileUtil.toSystemDependentName(file.getPath()));
      }
    }
  }
}
