/*
 * Menu action that creates package.json from the internal "package_json" file template in the
 * directory selected in the IDE view. update enables it only when a project is open, exactly one
 * directory is selected, and that directory has no package.json yet. actionPerformed resolves the
 * directory again through the same lookup.
 */
package com.jetbrains.nodejs.packageJson;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import icons.NodeJSIcons;

import org.jetbrains.annotations.Nullable;

public class PackageJsonNewFileAction extends AnAction implements DumbAware {
  private static final String TEMPLATE_NAME = "package_json";

  public PackageJsonNewFileAction() {
    super("package.json File", "Creates a package.json file", NodeJSIcons.Nodejs_16);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final PsiDirectory psiDir = getPsiDirectory(e);
    // The directory is resolved again at run time, and nothing is created if it is no longer a
    // single selection.
    if (psiDir != null) {
      final FileTemplate template = FileTemplateManager.getInstance().getInternalTemplate(TEMPLATE_NAME);
      CreateFileFromTemplateAction.createFileFromTemplate("package.json", template, psiDir, null);
    }
  }

  @Override
  public void update(AnActionEvent e) {
    boolean available = false;
    final Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
    if (project != null) {
      final PsiDirectory psiDir = getPsiDirectory(e);
      if (psiDir != null) {
        VirtualFile virtualDir = psiDir.getVirtualFile();
        // Skipping directories that already hold package.json keeps the template from creating a
        // second one.
        if (virtualDir.isDirectory() && virtualDir.findChild("package.json") == null) {
          available = true;
        }
      }
    }
    e.getPresentation().setEnabled(available);
  }

  @Nullable
  private static PsiDirectory getPsiDirectory(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view != null) {
      final PsiDirectory[] directories = view.getDirectories();
      // Zero or several selected directories give null, which disables the action.
      return directories.length == 1 ? directories[0] : null;
    }
    return null;
  }
}
