/*
 * Reports require() calls in Node.js-associated JavaScript files whose package name is not a core
 * module and falls into one of two cases: it is installed under the main module root but missing
 * from package.json, or it is not installed at all. For each call, the visitor reads the first
 * literal argument and reduces it to a package name. It then resolves that name through the
 * argument's node-module reference and consults the shared PackageJsonDocumentDependencies service
 * for both the parsed dependency lists and the names currently being installed. The first case
 * raises a weak warning with two fixes that record the package. The second case raises a warning
 * whose fixes install it.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeCoreModulesManager;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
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
import com.jetbrains.nodejs.library.NodeGlobalsLibraryProvider;
import com.jetbrains.nodejs.util.NodeModuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class NodeRequireContentsInspection extends JSInspection {

  /**
   * Shared service taken once at construction. It supplies the cached package.json maps and the
   * names whose install is in progress, and an in-progress name suppresses both warnings.
   */
  private PackageJsonDocumentDependencies myPackageJsonDocumentDependencies = PackageJsonDocumentDependencies.getInstance();

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder,
                                            final LocalInspectionToolSession session) {

    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSCallExpression(final JSCallExpression call) {

        if (!DialectDetector.isJavaScript(call.getContainingFile())) return;

        final VirtualFile file = session.getFile().getVirtualFile();
        final Project project = session.getFile().getProject();
        if (!call.isRequireCall()) return;
        if (!NodeGlobalsLibraryProvider.isAssociatedWithNodeGlobalsLibrary(session.getFile())) {
          return;
        }

        // Only the first argument is inspected; a require call with no arguments is skipped.
        final JSExpression[] arguments = call.getArguments();
        if (arguments.length == 0) return;
        final JSExpression argument = arguments[0];
        // Non-literal arguments such as variables or concatenations are skipped, because no
        // package name can be read from them.
        if(!(argument instanceof JSLiteralExpression)) return;
        // Returns the first node-module reference on the literal. When there is none, reference is
        // null, neither branch below matches, and nothing is reported.
        final JSModuleBaseReference reference = getNodeModuleReference(argument);
        // Only the part before the first slash is kept (before the second for a scoped name), so
        // "a/b" checks the package "a" against package.json.
        String moduleName = getModuleName(argument);

        if (reference instanceof NonFileModulePsiReference) {
          //is node js core or project scope requiring?
          if(NodeCoreModulesManager.isCoreModuleName(moduleName)) return;
          VirtualFile coreModule = NodeCoreModulesManager.getInstance(project).findCoreModuleFileByName(moduleName, file);
          if(coreModule != null) return;

          //root of the main module, where package.json and node_modules are looked up
          final VirtualFile moduleRoot = NodeModuleUtil.getMainModuleRoot(session);
          if (moduleRoot == null) return;

          final ResolvedModuleInfo moduleInfo = ((NonFileModulePsiReference)reference).resolveModule();
          if (moduleInfo != null) {
            // A resolved module goes on only if its main file is JavaScript and its type is
            // NODE_MODULES_DIR; any other resolved module ends the check. An unresolved module
            // goes on with moduleInfo null.
            if (!
              ((JavaScriptSupportLoader.JAVASCRIPT.equals(moduleInfo.getModuleMainFile().getFileType())
                && liesUnderNodeModules(moduleInfo, moduleRoot)))) {
              return;
            }
          }
          // For a resolved module this is always true here, since the check above returned
          // otherwise. For an unresolved one it starts false.
          boolean modulePackageExistsLocally = moduleInfo != null && ModuleType.NODE_MODULES_DIR.equals(moduleInfo.getType());

          // An unresolved name still counts as installed when a project child module of that name
          // exists under the module root.
          if (moduleInfo == null && modulePackageExists(argument, moduleRoot, moduleName)) {
            modulePackageExistsLocally = true;
          }
          if (modulePackageExistsLocally) {

            final VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
            if(packageJsonFile != null && !packageJsonFile.isValid()) return;
            // A missing package.json always warns. Otherwise the name must be absent from all
            // three dependency sections, and if the file has no PSI, moduleNotInPackageJson
            // returns false, so nothing is reported.
            if (packageJsonFile == null || moduleNotInPackageJson(project, moduleName, packageJsonFile)) {
              if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) return;
              holder.registerProblemForReference((NonFileModulePsiReference)reference,
                      ProblemHighlightType.WEAK_WARNING,
                      NodeJSBundle.message("node.js.inspection.content.of.require.not.in.dependencies.warning"),
                      new RecordModuleIntoDepPackageJsonQuickFix(moduleRoot, moduleName, packageJsonFile),
                      new RecordModuleIntoDevPackageJsonQuickFix(moduleRoot, moduleName, packageJsonFile)
              );
            }
          }
          else {
            if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) return;
            VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
            if(packageJsonFile != null && !packageJsonFile.isValid()) return;
            // The two fixes that take package.json are added only when it is missing or does not
            // list the name. The fix with both flags false is always added, so the list holds one
            // or three fixes.
            List<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();
            if (packageJsonFile == null || moduleNotInPackageJson(project, moduleName, packageJsonFile)) {
              fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, false, packageJsonFile));
              fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, true, packageJsonFile));
            }
            fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, false, false, null));
            holder.registerProblemForReference((NonFileModulePsiReference)reference,
                                               ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                               NodeJSBundle.message("node.js.inspection.content.of.require.module.not.installed.warning"),
                                               fixes.toArray(new LocalQuickFix[fixes.size()])
            );
          }
        }
        else if(reference instanceof  NodeFileModuleReference){
        }

      }


    };
    return visitor;
  }

  /**
   * True when the resolver classed the module as coming from a node_modules directory.
   */
  private static boolean liesUnderNodeModules(@NotNull ResolvedModuleInfo moduleInfo,
                                              @NotNull VirtualFile moduleRoot) {
    return ModuleType.NODE_MODULES_DIR.equals(moduleInfo.getType());
  }

  /**
   * A non-null child module means the package is present under moduleRoot even though the
   * reference did not resolve.
   */
  private static boolean modulePackageExists(@NotNull JSExpression argument, @NotNull VirtualFile moduleRoot, @NotNull String moduleName) {
    final VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(argument.getProject(), moduleRoot, moduleName);
    return byName != null;
  }

  @NotNull
  private static String getModuleName(JSExpression argument) {
    // The quotes are stripped before splitting, so 'express/lib/router' gives express,
    // '@scope/pkg/x' gives @scope/pkg, and a lone '@scope' stays @scope.
    String path = StringUtil.unquoteString(argument.getText());
    final String[] strings = path.split("/");
    String s = strings[0];
    if (s.startsWith("@") && strings.length > 1) {
      s = s + "/" + strings[1];
    }
    return s;
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return "Check require() reference";
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {

    HighlightDisplayLevel warning = HighlightDisplayLevel.WEAK_WARNING;
    return warning;
  }

  /**
   * True only when package.json was parsed and the name is in none of dependencies,
   * devDependencies or optionalDependencies. A file without PSI yields false, so callers treat it
   * as listing the module.
   */
  private boolean moduleNotInPackageJson(Project project, String name, VirtualFile packageJsonFile) {
    final PackageJsonDocumentDependencies.Dependencies dependencies = myPackageJsonDocumentDependencies.getForFile(project,packageJsonFile);
    if(dependencies != null) {
      return !dependencies.getDependencies().containsKey(name)
             && !dependencies.getDevDependencies().containsKey(name)
             && !dependencies.getOptionalDependencies().containsKey(name);
    }
    return false;
  }

  /**
   * References are scanned in array order, and the first of either node-module kind wins.
   */
  private static JSModuleBaseReference getNodeModuleReference(JSExpression argument) {
    PsiReference[] references = argument.getReferences();
    for (PsiReference reference:references){
      if(reference instanceof NodeFileModuleReference) return (JSModuleBaseReference)reference;
      if(reference instanceof NonFileModulePsiReference) return (JSModuleBaseReference)reference;
    }
    return null;
  }

}
