/*
 * Reports require('name') calls in Node-associated JavaScript files when the named package is
 * either installed but not listed in package.json, or not installed at all, and offers quick fixes
 * for each case. The visitor returns early unless the file is JavaScript, the call is a require
 * call and the file is associated with the Node core library. It then takes the first argument's
 * literal text, reduces it to a package name and checks that name's characters. Only non-file
 * module references are examined further: core modules are skipped, the module is resolved against
 * the main module root, and package.json listings and installs in progress are looked up through
 * the shared PackageJsonDocumentDependencies service.
 */
package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.codeInsight.NodeFileModuleReference;
import com.jetbrains.nodejs.codeInsight.NonFileModulePsiReference;
import com.jetbrains.nodejs.util.NodeModuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class NodeRequireContentsInspection extends JSInspection {

  /**
   * Shared service instance; both its per-file dependency cache and its install-in-progress map
   * are consulted while visiting calls.
   */
  private PackageJsonDocumentDependencies myPackageJsonDocumentDependencies = PackageJsonDocumentDependencies.getInstance();

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {

    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSCallExpression(final JSCallExpression call) {

        if (!DialectDetector.isJavaScript(call.getContainingFile())) {
          return;
        }

        final Project project = session.getFile().getProject();

        if (!call.isRequireCall()) {
          return;
        }

        if (!NodeJsCoreLibraryManager.isAssociatedWithNodeCoreLibrary(session.getFile())) {
          return;
        }

        // Only the first argument is examined, and nothing is reported unless it is a literal.
        JSExpression argument = call.getArguments()[0];
        if (argument instanceof JSLiteralExpression) {
          // Null when the literal carries neither kind of module reference; neither branch below
          // then matches and nothing is reported.
          JSModuleBaseReference reference = getNodeModuleReference(argument);
          // For 'express/lib/router' this yields 'express'.
          String moduleName = getModuleName(argument);
          // A scoped name such as '@scope/pkg' becomes '@scope', and '@' fails the character
          // check, so such requires are never reported.
          if (notModuleName(moduleName)) {
            //likely an argument is not a string
            return;
          }
          if (reference instanceof NonFileModulePsiReference) {
            // Names recognised as core modules are never reported, whether or not a file for them
            // is found below.
            if (NodeJsCoreLibraryManager.isCoreModuleName(moduleName)) {
              return;
            }
            // core module was found
            VirtualFile coreModule = NodeJsCoreLibraryManager.getInstance(project).findCoreModuleFileByName(moduleName);
            if (coreModule != null) {
              return;
            }
            // Without a main module root there is no place to look for node_modules or
            // package.json, so nothing is reported.
            final VirtualFile moduleRoot = NodeModuleUtil.getMainModuleRoot(session);
            if (moduleRoot == null) {
              return;
            }
            ResolvedModuleInfo moduleInfo = ((NonFileModulePsiReference)reference).resolveModule();
            if (moduleInfo != null
                && (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(moduleInfo.getModuleMainFile().getFileType()) ||
                   !liesUnderNodeModules(moduleInfo, moduleRoot))) {
              // resolved module isn't a JavaScript module from node_modules
              return;
            }

            // An unresolved module (moduleInfo null) reaches this point too; it starts as not
            // existing locally and may be upgraded by the lookup below.
            boolean modulePackageExistsLocally = moduleInfo != null && ModuleType.NODE_MODULES_DIR.equals(moduleInfo.getType());
            // if not resolved, try to get a project-based name
            if (moduleInfo == null) {
              // Falls back to looking up a child module of that name under moduleRoot in the
              // project.
              if (modulePackageExists(argument, moduleRoot, moduleName)) {
                modulePackageExistsLocally = true;
              }
            }
            if (modulePackageExistsLocally) {
              VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
              // A package.json that exists but is no longer valid stops the check without
              // reporting anything.
              if (packageJsonFile != null && !packageJsonFile.isValid()) {
                return;
              }
              // If the dependencies cannot be read, moduleNotInPackageJson returns false, so the
              // module counts as listed and no warning is raised.
              if (packageJsonFile == null || moduleNotInPackageJson(project, moduleName, packageJsonFile)) {
                // package.json is missing or doesn't list the module
                if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) {
                  return;
                }
                // Weak warning with two fixes that record the module into package.json, one as a
                // regular dependency and one as a dev dependency.
                holder.registerProblemForReference(
                  (PsiReference)reference,
                  ProblemHighlightType.WEAK_WARNING,
                  NodeJSBundle.message("node.js.inspection.content.of.require.not.in.dependencies.warning"),
                  new LocalQuickFix[]{new RecordModuleIntoDepPackageJsonQuickFix(moduleRoot, moduleName, packageJsonFile),
                    new RecordModuleIntoDevPackageJsonQuickFix(moduleRoot, moduleName, packageJsonFile)});
              }
            }
            else {
              // module isn't installed locally
              if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) {
                return;
              }
              VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
              if (packageJsonFile != null && !packageJsonFile.isValid()) {
                return;
              }
              List<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();
              // The two fixes with true as their first flag, differing only in the second flag,
              // are offered only when package.json is absent or does not list the module; the last
              // fix, with both flags false and no package.json, is always added.
              if (packageJsonFile == null || moduleNotInPackageJson(project, moduleName, packageJsonFile)) {
                fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, false, packageJsonFile));
                fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, true, packageJsonFile));
              }
              fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, false, false, null));
              holder.registerProblemForReference(
                (PsiReference)reference,
                ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                NodeJSBundle.message("node.js.inspection.content.of.require.module.not.installed.warning"),
                fixes.toArray(new LocalQuickFix[fixes.size()]));
            }
          }
          else if (reference instanceof NodeFileModuleReference){
            // file-based modules are not checked
          }
        }
      }
    };
    return visitor;
  }

  /**
   * Returns true when the name should be skipped: empty, blank, or containing any character other
   * than a letter, digit, '_', '-' or '.'. Example: 'lodash.merge' passes, while 'my module' fails
   * on the space.
   */
  private static boolean notModuleName(@NotNull String moduleName) {
    if (StringUtil.isEmptyOrSpaces(moduleName)) {
      return true;
    }
    for (int i = 0; i < moduleName.length(); i++) {
      char ch = moduleName.charAt(i);
      if (!(Character.isLetterOrDigit(ch) || ch=='_' || ch=='-' || ch=='.')) {
        return true;
      }
    }
    return false;
  }

  /**
   * The result depends only on the resolved module's type being NODE_MODULES_DIR.
   */
  private static boolean liesUnderNodeModules(@NotNull final ResolvedModuleInfo moduleInfo,
                                              @NotNull final VirtualFile moduleRoot) {
    return ModuleType.NODE_MODULES_DIR.equals(moduleInfo.getType());
  }

  /**
   * True when NodeModuleUtil finds a project child module named moduleName under moduleRoot.
   */
  private static boolean modulePackageExists(@NotNull JSExpression argument,
                                             @NotNull VirtualFile moduleRoot,
                                             @NotNull String moduleName) {

    VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(argument.getProject(), moduleRoot, moduleName);
    return byName != null;
  }

  @NotNull
  private static String getModuleName(JSExpression argument) {
    // Splitting on '/' drops trailing empty strings, so a path made only of slashes, such as "/",
    // gives a zero-length array and an empty name, which notModuleName then rejects.
    final String path = StringUtil.unquoteString(argument.getText());
    final String[] strings = path.split("/");
    final String s = strings.length==0? "" : strings[0];
    return s;
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    final String s = "Check require() reference";
    return s;
  }

  /**
   * The default level only governs the weak "not in dependencies" warning; the not-installed
   * problem uses GENERIC_ERROR_OR_WARNING, which follows the configured level.
   */
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    final HighlightDisplayLevel level = HighlightDisplayLevel.WEAK_WARNING;
    return level;
  }

  /**
   * True only when package.json was parsed and the name is absent from all three sections; a null
   * result (no PSI file) returns false, which treats the module as listed.
   */
  private boolean moduleNotInPackageJson(Project project, String moduleName, VirtualFile packageJsonFile) {
    PackageJsonDocumentDependencies.Dependencies dependencies = myPackageJsonDocumentDependencies.getForFile(project, packageJsonFile);
    if (dependencies != null) {
      return !dependencies.getDependencies().containsKey(moduleName) &&
             !dependencies.getDevDependencies().containsKey(moduleName) &&
             !dependencies.getOptionalDependencies().containsKey(moduleName);
    }
    return false;
  }

  /**
   * Returns the first reference of either module kind in the order getReferences yields them, or
   * null when there is none.
   */
  private static JSModuleBaseReference getNodeModuleReference(JSExpression argument) {
    for (PsiReference reference : argument.getReferences()) {
      if (reference instanceof NodeFileModuleReference) {
        return (JSModuleBaseReference)reference;
      }
      if (reference instanceof NonFileModulePsiReference) {
        return (JSModuleBaseReference)reference;
      }
    }
    return null;
  }
}
