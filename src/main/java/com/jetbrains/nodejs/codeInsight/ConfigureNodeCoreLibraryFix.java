package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import com.jetbrains.nodejs.settings.NodeVersionView;
import com.jetbrains.nodejs.settings.coreModules.SetupNodeCoreSourcesDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the dialog that sets up the core module sources of the configured Node.js interpreter, as the Node.js settings
 * page does; the settings page itself when the interpreter's version can't be told.
 */
public class ConfigureNodeCoreLibraryFix implements LocalQuickFix {
  /**
   * Kept only to find the file that is passed on to the dialogs.
   */
  private final PsiReference myReference;

  public ConfigureNodeCoreLibraryFix(@NotNull PsiReference reference) {
    myReference = reference;
  }

  @NotNull
  @Override
  public String getName() {
    return "Configure Node.js core module sources";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Node.js";
  }

  @Override
  public boolean startInWriteAction() {
    // The fix only opens dialogs and makes no PSI change itself, so it does not need a write
    // action.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    String interpreterPath = NodeSettingsUtil.getSettings().getInterpreterPath();
    String version = NodeVersionView.getNodeInterpreterVersion(interpreterPath);
    // A null version means the interpreter's version could not be determined, so the general
    // settings dialog is shown instead.
    if (version == null) {
      NodeSettingsUtil.showDialog(project, PsiUtilCore.getVirtualFile(myReference.getElement()));
      return;
    }
    new SetupNodeCoreSourcesDialog(project, version, interpreterPath, PsiUtilCore.getVirtualFile(myReference.getElement())).show();
  }
}
