/*
 * Quick fix that either runs a full dependency install for a package.json or installs one named
 * module through the Node package management service. In the single-module case it can record the
 * module in package.json as a regular or dev dependency. getText picks the label from the flags,
 * and applyFix hands the problem's containing file to invokeAction. During a single-module
 * install, PackageJsonDocumentDependencies marks the module as being installed until the listener
 * reports completion.
 */
package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.webcore.packaging.PackageManagementService;
import com.intellij.webcore.packaging.PackageManagementServiceEx;
import com.intellij.webcore.packaging.RepoPackage;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.packages.InstallNodeLocalDependenciesAction;
import com.jetbrains.nodejs.packages.NodePackageManagementServiceFactoryImpl;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;

import java.io.File;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallNodeModuleQuickFix implements LocalQuickFix, HighPriorityAction {
  private final VirtualFile myModuleRoot;
  private final String myModule;
  private final boolean myRecordIntoPackageJson;
  private final boolean myInstallAll;
  private final boolean myAsDevDependency;
  private final VirtualFile myPackageJson;

  public InstallNodeModuleQuickFix(VirtualFile moduleRoot, String module,
                                   boolean recordIntoPackageJson, boolean installAll, boolean asDevDependency,
                                   VirtualFile packageJson) {
    // Installing everything needs a package.json to run against.
    assert !installAll || packageJson != null;

    myModuleRoot = moduleRoot;
    myModule = module;
    myRecordIntoPackageJson = recordIntoPackageJson;
    myInstallAll = installAll;
    myAsDevDependency = asDevDependency;
    myPackageJson = packageJson;
  }

  public
  @Nls
  @NotNull
  String getText() {
    // Label precedence: recording into package.json wins over install-all, and the plain install
    // text is the fallback.
    if (myRecordIntoPackageJson) {
      if (myAsDevDependency) {
        return NodeJSBundle.message("node.js.quickfix.install.node.module.with.dev.dependencies.text", myModule);
      }
      else {
        return NodeJSBundle.message("node.js.quickfix.install.node.module.with.dependencies.text", myModule);
      }
    }
    if (myInstallAll) {
      // The npm command is guessed from the package.json, and its CLI option is shown in the
      // label.
      return NodeJSBundle.message("node.js.quickfix.run.npm.update.text",
                                  InstallNodeLocalDependenciesAction.guessNpmCommand(myPackageJson).getCliOption());
    }
    return NodeJSBundle.message("node.js.quickfix.install.node.module.text", myModule);
  }

  @Override
  public
  @Nls
  @NotNull
  String getName() {
    return getText();
  }

  @Override
  public
  @Nls
  @NotNull
  String getFamilyName() {
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    invokeAction(project, descriptor.getPsiElement().getContainingFile());
  }

  private void invokeAction(@NotNull Project project, @NotNull PsiFile psiFile) {
    // The install-all path also requires a non-null package.json; otherwise the code falls through
    // to the single-module install.
    if (myInstallAll && myPackageJson != null) {
      InstallNodeLocalDependenciesAction.runAndShowConsole(project, myPackageJson);
    }
    else {
      final NodeSettings settings = NodeSettingsUtil.getSettings();

      // Without a configured interpreter path an error dialog is shown, and nothing is marked or
      // installed.
      if (StringUtil.isEmptyOrSpaces(settings.getInterpreterPath())) {
        Messages.showErrorDialog(project, NodeJSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.text"),
                                 NodeJSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
        return;
      }

      PackageManagementServiceEx service =
        NodePackageManagementServiceFactoryImpl.getInstance().createService(project, settings.getInterpreterPath());

      String options = null;

      if (myRecordIntoPackageJson) {
        // Unsaved editor changes are flushed to disk first, so the on-disk file that npm updates
        // with --save or --save-dev contains them.
        savePackageJson();

        if (myAsDevDependency) {
          options = "--save-dev";
        }
        else {
          options = "--save";
        }
      }

      final PackageJsonDocumentDependencies packageJsonDocumentDependencies = PackageJsonDocumentDependencies.getInstance();
      // The module is marked before highlighting restarts, so the file is re-analysed while the
      // install is pending.
      packageJsonDocumentDependencies.startInstall(myModule);
      DaemonCodeAnalyzer.getInstance(project).restart(psiFile);

      //noinspection ConstantConditions
      service.installPackage(new RepoPackage(myModule, null), null, options, new PackageManagementService.Listener() {
        @Override
        public void operationStarted(String packageName) {
        }

        @Override
        public void operationFinished(String packageName,
                                      @Nullable PackageManagementService.ErrorDescription errorDescription) {
          // The mark is cleared whether the install succeeded or failed.
          packageJsonDocumentDependencies.finishInstall(myModule);

          // Failures show the service's message under the same dialog title used for the missing
          // interpreter.
          if (errorDescription != null) {
            Messages.showErrorDialog(
              project,
              NodeJSBundle.message("node.js.quickfix.install.node.module.error.prefix.text", errorDescription.getMessage()),
              NodeJSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title")
            );
          }
        }
      }, new File(myModuleRoot.getPath()));
    }
  }

  /**
   * Does nothing when there is no package.json or it has no loaded document.
   */
  private void savePackageJson() {
    if (myPackageJson != null) {
      FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      Document document = fileDocumentManager.getDocument(myPackageJson);

      if (document != null) {
        fileDocumentManager.saveDocument(document);
      }
    }
  }
}
