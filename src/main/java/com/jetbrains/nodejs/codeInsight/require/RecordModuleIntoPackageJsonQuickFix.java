/*
 * Offers a quick fix, usable from an inspection or as an editor intention, that records a Node.js
 * module under dependencies or devDependencies in a package.json. Both entry points lead into
 * invokeAction. It finds or creates the package.json, then either inserts a whole dependency
 * object or appends one entry to the existing one. The new PSI is copied from throwaway JSON text.
 * A created file is cached in a field so later runs of the same instance reuse it, and after a
 * successful edit highlighting is restarted for the requiring file and the package.json.
 */
package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.PackageJsonField;
import com.intellij.json.JsonFileType;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.nodejs.packageJson.PackageJsonNewFileAction;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordModuleIntoPackageJsonQuickFix implements LocalQuickFix, HintAction, HighPriorityAction {

  @NotNull private final VirtualFile myModuleRoot;
  private final String myModuleName;
  /**
   * Null means no package.json exists yet; ensurePackageJsonExist sets it once a file is created,
   * so repeated runs of this instance edit that same file.
   */
  private VirtualFile myTargetPackageJsonFile;
  private final boolean myAsDevDependency;

  protected RecordModuleIntoPackageJsonQuickFix(@NotNull VirtualFile moduleRoot, String moduleName, @Nullable VirtualFile targetPackageJsonFile,
                                                boolean asDevDependency) {
    myModuleRoot = moduleRoot;
    myModuleName = moduleName;
    myTargetPackageJsonFile = targetPackageJsonFile;
    myAsDevDependency = asDevDependency;
  }

  @Override
  public boolean showHint(@NotNull Editor editor) {
    // Never shows an automatic popup hint, so the fix appears only in the quick-fix list.
    return false;
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    return "Add '" + myModuleName + "' to " + (myAsDevDependency ? PackageJsonField.devDependencies.getName() : PackageJsonField.dependencies.getName()) + " in package.json";
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // No availability check is made here; whoever creates the fix decides when it is offered.
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    invokeAction(project, file);
  }

  @Override
  public boolean startInWriteAction() {
    // The PSI insertions in invokeAction must run in a write action, which the platform opens
    // because this returns true.
    return true;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return getText();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    invokeAction(project, descriptor.getPsiElement().getContainingFile());
  }

  /**
   * Each failed lookup returns quietly, leaving the file unchanged and highlighting not restarted.
   */
  private void invokeAction(@NotNull Project project, PsiFile source) {
    PsiFile psiFile = ensurePackageJsonExist(project);
    if (psiFile == null) {
      return;
    }

    JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
    if (file == null) {
      return;
    }

    final PsiElement[] children = file.getChildren();
    if (children.length == 0) {
      return;
    }

    // The root JSON value is expected as the file's first child, so a package.json whose root is
    // an array or another non-object value is left alone.
    final JsonObject topObject = ObjectUtils.tryCast(children[0], JsonObject.class);
    if (topObject == null) {
      return;
    }


    String propertyName = myAsDevDependency ? PackageJsonField.devDependencies.getName() : PackageJsonField.dependencies.getName();
    JsonProperty property = topObject.findProperty(propertyName);
    if (property == null) {
      // Both helpers return true to abort, and then the highlighting restart below is skipped.
      if (createDependencyObject(project, topObject, propertyName)) return;
    } else {
      if (addDependencyRecord(project, property)) return;
    }

    // Restarting analysis for both files re-runs inspections, so the warning in the source file
    // can clear once the dependency is recorded.
    DaemonCodeAnalyzer analyzer = DaemonCodeAnalyzer.getInstance(project);
    analyzer.restart(source);
    analyzer.restart(file);
  }

  @Nullable
  private PsiFile ensurePackageJsonExist(@NotNull Project project) {
    PsiFile psiFile;
    // create package.json
    if (myTargetPackageJsonFile == null) {
      PsiDirectory directory = PsiManager.getInstance(project).findDirectory(myModuleRoot);
      if (directory == null) {
        Messages.showErrorDialog(project, "Error when trying to create package.json.", "Put Node.js Module into package.json");
        return null;
      }
      // A null result aborts silently, without the error dialog shown for a missing directory.
      psiFile = PackageJsonNewFileAction.createPackageJson(directory, false);

      if (psiFile == null) return null;

      myTargetPackageJsonFile = psiFile.getVirtualFile();
    } else {
      psiFile = PsiManager.getInstance(project).findFile(myTargetPackageJsonFile);
    }
    return psiFile;
  }

  private boolean createDependencyObject(@NotNull Project project, JsonObject topObject, String propertyName) {
    JsonProperty depProperty = createDepProperty(project, propertyName);
    if (depProperty == null) return true;
    List<JsonProperty> list = topObject.getPropertyList();
    if (list.isEmpty()) {
      // With no properties yet, the new one goes right after the first child, the opening brace,
      // and needs no comma.
      topObject.addAfter(depProperty, topObject.getFirstChild());
    } else {
      final JsonProperty last = list.get(list.size() - 1);
      // In the dummy text no whitespace separates the comma from the property, so its previous
      // sibling is that comma. The comma is placed after the last existing property and the
      // property after the comma.
      PsiElement added = topObject.addAfter(depProperty.getPrevSibling(), last);
      topObject.addAfter(depProperty, added);
    }
    return false;
  }

  private boolean addDependencyRecord(@NotNull Project project, JsonProperty property) {
    JsonValue value = property.getValue();
    JsonObject object = ObjectUtils.tryCast(value, JsonObject.class);
    // A dependency field whose value is not an object, such as a string, aborts with no change.
    if (object == null) return true;
    // add property into dependencies
    PsiFile dummyFile = createDummyFile(project, "{\"\":1," + "\"" + myModuleName + "\": \"latest\"}");
    PsiElement topElement = dummyFile.getFirstChild();
    JsonObject newTopObject = ObjectUtils.tryCast(topElement, JsonObject.class);
    if (newTopObject == null) return true;

    JsonProperty newDepProperty = newTopObject.findProperty(myModuleName);
    if (newDepProperty == null) return true;
    List<JsonProperty> innerProperties = object.getPropertyList();
    if (innerProperties.isEmpty()) {
      object.addAfter(newDepProperty, object.getFirstChild());
    } else {
      PsiElement added = object.addAfter(newDepProperty.getPrevSibling(), innerProperties.get(innerProperties.size() - 1));
      object.addAfter(newDepProperty, added);
    }
    return false;
  }

  @Nullable
  private JsonProperty createDepProperty(@NotNull Project project, String propertyName) {
    // Same comma trick one level up: for property dependencies and module lodash the text is
    // {"":1,"dependencies": {"lodash": "latest"}}, and its second property is copied whole.
    PsiFile dummyFile = createDummyFile(project, "{\"\":1," + "\"" +
                                                          propertyName + "\": {\"" + myModuleName + "\": \"latest\"}}");
    PsiElement topElement = dummyFile.getFirstChild();
    JsonObject object = ObjectUtils.tryCast(topElement, JsonObject.class);
    if (object == null) return null;
    JsonProperty depProperty = object.findProperty(propertyName);
    if (depProperty == null) return null;
    return depProperty;
  }

  /**
   * Parses the text as an in-memory JSON file that is never saved, used only as a source of PSI
   * elements to copy into the real package.json.
   */
  private static PsiFile createDummyFile(Project project, String text) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy.json", JsonFileType.INSTANCE, text);
  }
}
