/*
 * Quick fix that inserts "moduleName": "latest" into the dependencies or devDependencies object of
 * a package.json, creating that file first when none was given. Editor invocation and
 * descriptor-based application both end in invokeAction, which gets or creates the file, finds the
 * top JSON object, then either adds a whole new dependency object or appends one entry to the
 * existing one. New PSI is parsed from throwaway JSON text and copied in, and the highlighting
 * daemon is restarted on the requiring file and on package.json so the inspection runs again. The
 * created file is kept, so a repeated invocation edits it instead of creating another.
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

/**
 * Acting as a hint action and a high priority action, it never shows a popup hint on its own;
 * showHint returns false.
 */
class RecordModuleIntoPackageJsonQuickFix implements LocalQuickFix, HintAction, HighPriorityAction {
  @NotNull
  private final VirtualFile myModuleRoot;
  /**
   * Spliced unchanged into JSON text for the new entry and into the fix title.
   */
  private final String myModuleName;
  /**
   * Null means no package.json exists yet; ensurePackageJsonExist fills it on first use.
   */
  private VirtualFile myTargetPackageJsonFile;
  /**
   * Selects the target object: devDependencies when true, dependencies otherwise.
   */
  private final boolean myAsDevDependency;

  protected RecordModuleIntoPackageJsonQuickFix(@NotNull VirtualFile moduleRoot, String moduleName, @Nullable VirtualFile targetPackageJsonFile, boolean asDevDependency) {
    if (moduleRoot == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleRoot", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "<init>"));
    }
    myModuleRoot = moduleRoot;
    myModuleName = moduleName;
    myTargetPackageJsonFile = targetPackageJsonFile;
    myAsDevDependency = asDevDependency;
  }

  @Override
  public boolean showHint(@NotNull Editor editor) {
    if (editor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "editor", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "showHint"));
    }
    return false;
  }

  @Nls
  @NotNull
  public String getText() {
    // Gives, for example, "Add 'express' to devDependencies in package.json" when recording as a
    // dev dependency.
    final String s = "Add '" + myModuleName + "' to " + (myAsDevDependency
                                       ? PackageJsonField.devDependencies.getName()
                                       : PackageJsonField.dependencies.getName()) + " in package.json";
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "getText"));
    }
    return s;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "isAvailable"));
    }
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "invoke"));
    }
    invokeAction(project, file);
  }

  /**
   * The fix edits PSI directly, so it must run inside a write action.
   */
  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Nls
  @NotNull
  public String getName() {
    final String text = getText();
    if (text == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "getName"));
    }
    return text;
  }

  @Nls
  @NotNull
  public String getFamilyName() {
    if ("Node.js" == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "getFamilyName"));
    }
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "applyFix"));
    }
    if (descriptor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "descriptor", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "applyFix"));
    }
    // The requiring file comes from the reported element so its highlighting can be refreshed
    // afterwards.
    invokeAction(project, descriptor.getPsiElement().getContainingFile());
  }

  private void invokeAction(@NotNull Project project, PsiFile source) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "invokeAction"));
    }
    // A null result means creation failed or the file could not be found, and the fix stops
    // without edits.
    final PsiFile psiFile = ensurePackageJsonExist(project);
    if (psiFile == null) return;

    final JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
    if (file == null) return;

    // The first child of the JSON file is expected to be its top-level object; an empty or
    // non-object file is left untouched.
    final PsiElement[] children = file.getChildren();
    if (children.length == 0) return;

    final JsonObject topObject = ObjectUtils.tryCast(children[0], JsonObject.class);
    if (topObject == null) return;

    final String devDepName = PackageJsonField.devDependencies.getName();
    final String depName = PackageJsonField.dependencies.getName();
    final String propertyName = myAsDevDependency ? devDepName : depName;
    final JsonProperty property = topObject.findProperty(propertyName);
    if (property == null) {
      // Each helper returns true when it could not build or place the new PSI, which skips the
      // daemon restart.
      if(createDependencyObject(project, topObject, propertyName)) return;
    }
    else {
      if (addDependencyRecord(project, property)) return;
    }

    // Restarting both files makes the inspection re-evaluate the require call against the updated
    // package.json.
    final DaemonCodeAnalyzer analyzer = DaemonCodeAnalyzer.getInstance(project);
    analyzer.restart(source);
    analyzer.restart(file);
  }

  @Nullable
  private PsiFile ensurePackageJsonExist(@NotNull Project project) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "ensurePackageJsonExist"));
    }
    final PsiFile psiFile;
    // When no file was passed, a new package.json is created in the module root and its virtual
    // file is kept for later calls.
    if (myTargetPackageJsonFile == null) {
      final PsiDirectory directory = PsiManager.getInstance(project).findDirectory(myModuleRoot);
      if (directory == null) {
        // Shown only when the module root has no PSI directory, since the file cannot be created
        // there.
        Messages.showErrorDialog(project, "Error when trying to create package.json.", "Put Node.js Module into package.json");
        return null;
      }
      psiFile = PackageJsonNewFileAction.createPackageJson(directory, false);
      if (psiFile == null) return null;
      myTargetPackageJsonFile = psiFile.getVirtualFile();
    }
    else {
      psiFile = PsiManager.getInstance(project).findFile(myTargetPackageJsonFile);
    }
    return psiFile;
  }

  private boolean createDependencyObject(@NotNull Project project, JsonObject topObject, String propertyName) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "createDependencyObject"));
    }
    // The returned property carries the whole new object, for example "devDependencies":
    // {"express": "latest"}.
    final JsonProperty depProperty = createDepProperty(project, propertyName);
    if (depProperty == null) return true;

    final List<JsonProperty> list = topObject.getPropertyList();
    // With no existing properties the new one goes right after the opening brace and needs no
    // comma.
    if (list.isEmpty()) {
      topObject.addAfter(depProperty, topObject.getFirstChild());
    }
    else {
      final JsonProperty last = list.get(list.size() - 1);
      // add comma
      final PsiElement added = topObject.addAfter(depProperty.getPrevSibling(), last);
      topObject.addAfter(depProperty, added);
    }
    return false;
  }

  private boolean addDependencyRecord(@NotNull Project project, JsonProperty property) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "addDependencyRecord"));
    }

    JsonValue value = property.getValue();
    final JsonObject object = ObjectUtils.tryCast(value, JsonObject.class);
    // A dependencies value that is not a JSON object cannot take an entry, so the fix aborts.
    if (object == null) return true;

    // The leading "":1 entry exists only so the real entry is preceded by a comma in the parsed
    // text, which the insertion below copies.
    final PsiFile dummyFile = createDummyFile(project, "{\"\":1,\"" + myModuleName + "\": \"latest\"}");

    final PsiElement topElement = dummyFile.getFirstChild();
    final JsonObject newTopObject = ObjectUtils.tryCast(topElement, JsonObject.class);
    if (newTopObject == null) return true;

    final JsonProperty newDepProperty = newTopObject.findProperty(myModuleName);
    if(newDepProperty == null) return true;

    final List<JsonProperty> innerProperties = object.getPropertyList();
    if (innerProperties.isEmpty()) {
      // In an empty object the entry goes straight after the opening brace, with no separator.
      object.addAfter(newDepProperty, object.getFirstChild());
    }
    else {
      // add comma
      final PsiElement added = object.addAfter(newDepProperty.getPrevSibling(), innerProperties.get(innerProperties.size() - 1));
      // Inserting after the copied comma rather than the old last property keeps the copied comma
      // between the two entries.
      object.addAfter(newDepProperty, added);
    }
    return false;
  }

  @Nullable
  private JsonProperty createDepProperty(@NotNull Project project, String propertyName) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/nodejs/codeInsight/require/RecordModuleIntoPackageJsonQuickFix", "createDepProperty"));
    }
    // Same trick as in addDependencyRecord: the dummy first entry places a comma right before the
    // wanted property.
    final PsiFile dummyFile = createDummyFile(project, "{\"\":1,\"" + propertyName + "\": {\"" + myModuleName + "\": \"latest\"}}");
    final PsiElement topElement = dummyFile.getFirstChild();
    final JsonObject object = ObjectUtils.tryCast(topElement, JsonObject.class);
    if (object == null) return null;

    final JsonProperty depProperty = object.findProperty(propertyName);
    if (depProperty == null) return null;

    return depProperty;
  }

  /**
   * The file is never saved; it only serves as a parser for JSON snippets whose elements are
   * copied into the real file.
   */
  private static PsiFile createDummyFile(Project project, String text) {
    final PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy.json", JsonFileType.INSTANCE, text);
  }
}
