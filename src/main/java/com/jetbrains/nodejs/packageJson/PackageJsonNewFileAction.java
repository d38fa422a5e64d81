/*
 * Adds a menu action that creates package.json from the internal "package_json" file template in
 * the directory selected in the IDE view. The update step enables and shows the action only when
 * there is a project, exactly one valid directory is selected, and that directory has no
 * package.json yet. The perform step resolves the directory again and passes it to the static
 * creator, with the new file opened afterwards.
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
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import icons.NodeJSIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonNewFileAction extends AnAction implements DumbAware {

  private static final Logger LOG = Logger.getInstance(PackageJsonNewFileAction.class);

  private static final String TEMPLATE_NAME = "package_json";


  public PackageJsonNewFileAction() {
    super("package.json File", "Creates a package.json file", NodeJSIcons.Nodejs_16);
  }


  @Override
  public void actionPerformed(AnActionEvent e) {
    PsiDirectory psiDir = getPsiDirectory(e);
    // The directory is checked again here because it may have become invalid since update ran.
    if (psiDir != null && psiDir.isValid()) {
      try {
        createPackageJson(psiDir, true);
      }
      catch (RuntimeException ex) {
        LOG.error("Cannot create package.json", ex);
      }
    }

  }

  @Nullable
  public static PsiFile createPackageJson(@NotNull final PsiDirectory psiDir, boolean openFile) {
    FileTemplate template = FileTemplateManager.getInstance(psiDir.getProject()).getInternalTemplate(TEMPLATE_NAME);
    // The file name is fixed as package.json, whatever name the template itself carries.
    return CreateFileFromTemplateAction.createFileFromTemplate("package.json", template, psiDir, null, openFile);
  }


  @Override
  public void update(AnActionEvent e) {
    Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
    boolean available = false;
    if (project != null) {
      PsiDirectory psiDir = getPsiDirectory(e);
      if (psiDir != null && psiDir.isValid()) {
        VirtualFile virtualDir = psiDir.getVirtualFile();
        if (virtualDir.isValid() && virtualDir.isDirectory()) {
          // An existing package.json hides the action, so it never offers to create a second one
          // in the same folder.
          if (virtualDir.findChild("package.json") == null) {
            available = true;
          }
        }
      }
    }
    e.getPresentation().setEnabledAndVisible(available);
  }

  @Nullable
  private static PsiDirectory getPsiDirectory(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view != null) {
      PsiDirectory[] dirs = view.getDirectories();
      // Zero or several selected directories give null, which hides the action.
      if (dirs.length == 1) {
        return dirs[0];
      }
    }
    return null;
  }


}
