/*
 * Adds a Node.js module to the dependencies or devDependencies section of a package.json, either
 * as an inspection quick fix or as an editor intention. Both entry points call invokeAction. It
 * finds or creates the target package.json, locates its top-level object, and then either inserts
 * a whole new section property or appends an entry to the existing section. The new PSI comes from
 * parsing a small JSON text into a throwaway file, then copying the wanted property and the comma
 * before it into the real file. Afterwards highlighting is restarted for the source file and for
 * package.json.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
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
import com.jetbrains.nodejs.packageJson.PackageJsonFields;
import com.jetbrains.nodejs.packageJson.PackageJsonNewFileAction;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordModuleIntoPackageJsonQuickFix implements LocalQuickFix, HintAction, HighPriorityAction {

  @NotNull
  private final VirtualFile myModuleRoot;
  private final String myModuleName;
  /**
   * Not final: when it starts as null, ensurePackageJsonExist creates a package.json and stores it
   * here, so a later invocation of the same fix instance reuses that file.
   */
  private       VirtualFile myTargetPackageJsonFile;
  private final boolean     myAsDevDependency;

  /**
   * Creates quickfix for registering module for corresponding package json file
   * @param moduleRoot root directory from which module will be imported
   * @param targetPackageJsonFile package json which will be used to register dependency
   * @param asDevDependency add dependency to dev-dependency section
   */
  protected RecordModuleIntoPackageJsonQuickFix(@NotNull VirtualFile moduleRoot, String moduleName,
                                                @Nullable VirtualFile targetPackageJsonFile,
                                                boolean asDevDependency) {
    myModuleRoot = moduleRoot;
    myModuleName = moduleName;
    myTargetPackageJsonFile = targetPackageJsonFile;
    myAsDevDependency = asDevDependency;
  }

  public boolean showHint(@NotNull Editor editor) {
    return false;
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    // The section name comes from PackageJsonFields and matches the key that invokeAction looks
    // up, so the label names the section that is actually edited.
    return "Add '" + myModuleName + "' to " + (myAsDevDependency ? PackageJsonFields.devDependencies.getName() : PackageJsonFields.dependencies.getName()) + " in package.json";
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             Editor editor,
                             PsiFile file) {
    // No checks are made here; an unusable target simply makes invokeAction return without
    // changes.
    return true;
  }

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     PsiFile file) throws IncorrectOperationException {
    invokeAction(project, file);
  }

  @Override
  public boolean startInWriteAction() {
    // Returning true makes the platform run invoke inside a write action, which the PSI insertions
    // in invokeAction require.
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
    // The problem element's containing file is passed only so its highlighting can be restarted
    // after the edit.
    invokeAction(project, descriptor.getPsiElement().getContainingFile());
  }

  private void invokeAction(@NotNull final Project project,
                            final PsiFile source) {
    // Create package json if it doesn't exist
    PsiFile psiFile = ensurePackageJsonExist(project);
    // A null result means the directory was missing, creation failed, or no PSI file exists for
    // the stored target; in each case nothing is edited.
    if (psiFile == null) {
      return;
    }

    JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
    if (file == null) return;

    // The file's first child must be the top-level JSON object; an empty file or a non-object root
    // leaves the file untouched.
    PsiElement[] children = file.getChildren();
    if (children.length == 0) return;

    JsonObject topObject = ObjectUtils.tryCast(children[0], JsonObject.class);
    if (topObject == null) {
      return;
    }

    String propertyName = myAsDevDependency ? PackageJsonFields.devDependencies.getName() : PackageJsonFields.dependencies.getName();
    JsonProperty property = topObject.findProperty(propertyName);

    // Add `dependencies` property if absent
    if (property == null) {
      // Both helpers return true to signal an abort, and in that case the highlighting restart
      // below is skipped.
      if (createDependencyObject(project, topObject, propertyName)) return;
    }
    else {
      // `dependencies` property was found, add record to the existing property
      if (addDependencyRecord(project, property)) return;
    }

    // Both files are reanalysed so that results depending on the changed dependency list are
    // recomputed.
    final DaemonCodeAnalyzer codeAnalyzer = DaemonCodeAnalyzer.getInstance(project);
    codeAnalyzer.restart(source);
    codeAnalyzer.restart(file);
  }

  @Nullable
  private PsiFile ensurePackageJsonExist(@NotNull Project project) {
    PsiFile psiFile;
    if (myTargetPackageJsonFile == null) {
      PsiDirectory directory = PsiManager.getInstance(project).findDirectory(myModuleRoot);
      // Without a PSI directory for the module root, no package.json can be created, so an error
      // dialog is shown instead.
      if (directory == null) {
        Messages.showErrorDialog(project, "Error when trying to create package.json.", "Put Node.js Module into package.json");
        return null;
      }
      psiFile = PackageJsonNewFileAction.createPackageJson(directory, false);
      if (psiFile == null) return null;
      //noinspection ConstantConditions
      myTargetPackageJsonFile = psiFile.getVirtualFile();
    }
    else {
      psiFile = PsiManager.getInstance(project).findFile(myTargetPackageJsonFile);
    }
    return psiFile;
  }

  private boolean createDependencyObject(@NotNull Project project,
                                         JsonObject topObject,
                                         String propertyName) {
    JsonProperty depProperty = createDepProperty(project, propertyName);
    // True here means the template text did not yield the expected property.
    if (depProperty == null) return true;

    List<JsonProperty> list = topObject.getPropertyList();
    if (list.isEmpty()) {
      // In an empty object the first child is the opening brace, so the property goes right after
      // it and needs no comma.
      topObject.addAfter(depProperty, topObject.getFirstChild());
    }
    else {
      JsonProperty last = list.get(list.size() - 1);

      // In the template the sibling before the property is the comma after the dummy "" entry;
      // copying that comma after the last existing property keeps the JSON valid before the
      // property itself is added.
      PsiElement add = topObject.addAfter(depProperty.getPrevSibling(), last);
      topObject.addAfter(depProperty, add);
    }
    return false;
  }

  private boolean addDependencyRecord(@NotNull Project project,
                                      JsonProperty property) {

    JsonValue value = property.getValue();

    JsonObject object = ObjectUtils.tryCast(value, JsonObject.class);
    // A section whose value is not an object, for example a string, is left unchanged and the fix
    // aborts.
    if (object == null) return true;

    // Create json record to be added
    String json = "{\"\":1,\"" + myModuleName + "\": \"latest\"}";
    PsiFile dummyFile = createDummyFile(project, json);
    PsiElement firstChild = dummyFile.getFirstChild();

    JsonObject newTopObject = ObjectUtils.tryCast(firstChild, JsonObject.class);
    if (newTopObject == null) return true;

    JsonProperty newDepProperty = newTopObject.findProperty(myModuleName);
    if (newDepProperty == null) {
      return true;
    }

    List<JsonProperty> innerProperties = object.getPropertyList();
    if (innerProperties.isEmpty()) {
      object.addAfter(newDepProperty, object.getFirstChild());
    }
    else {
      // The same comma-then-property insertion as in createDependencyObject, placed after the
      // section's last entry.
      PsiElement add = object.addAfter(newDepProperty.getPrevSibling(), innerProperties.get(innerProperties.size() - 1));
      object.addAfter(newDepProperty, add);
    }
    return false;
  }

  @Nullable
  private JsonProperty createDepProperty(@NotNull Project project,
                                         String propertyName) {
    // For section dependencies and module express, this builds {"":1,"dependencies": {"express":
    // "latest"}}, from which only the dependencies property is taken.
    String json = "{\"\":1,\"" + propertyName + "\": {\"" + myModuleName + "\": \"latest\"}}";
    PsiFile dummyFile = createDummyFile(project, json);
    PsiElement firstChild = dummyFile.getFirstChild();

    JsonObject object = ObjectUtils.tryCast(firstChild, JsonObject.class);
    if (object == null) return null;

    JsonProperty depProperty = object.findProperty(propertyName);
    if (depProperty == null) return null;
    return depProperty;
  }

  private static PsiFile createDummyFile(Project project, String json) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    // The file exists only to parse the template; its elements are copied into the real
    // package.json and the file itself is never saved.
    return psiFileFactory.createFileFromText("dummy.json", JsonFileType.INSTANCE, json);
  }
}
