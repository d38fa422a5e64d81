/*
 * Resolves and completes file paths written in module references. Each path component but the last
 * resolves as an ordinary file reference. The last one is looked up in each context directory
 * through Node's exact-path module search, so a directory or an extensionless name can resolve to
 * the module's main file. Completion offers .js files without their extension, and creating or
 * renaming a target keeps an extensionless form and a leading "./".
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeFileModuleReference extends FileReference implements JSModuleBaseReference {
  private static final String COMPLETE_REQUIRED_FILENAME_WITH_EXTENSION = "commonjs.complete.required.filename.with.extension";

  public NodeFileModuleReference(@NotNull FileReferenceSet fileReferenceSet, @NotNull TextRange textRange, int index, @NotNull String text) {
    super(fileReferenceSet, textRange, index, text);
  }

  @Override
  @NotNull
  protected ResolveResult[] innerResolve(boolean caseSensitive, @NotNull PsiFile containingFile) {
    if (!isLast()) {
      return super.innerResolve(caseSensitive, containingFile);
    }
    Project project = getProject();
    if (project == null) {
      return ResolveResult.EMPTY_ARRAY;
    }
    Collection<PsiFileSystemItem> contexts = getContexts();
    String lastPathComponent = getText();

    Collection<ResolveResult> results = new SmartList<ResolveResult>();
    for (PsiFileSystemItem context : contexts) {
      VirtualFile baseDir = context.getVirtualFile();
      if (!baseDir.isValid() || !baseDir.isDirectory()) {
        continue;
      }
      // An empty last component after a slash stands for the directory itself: in "./lib/" the
      // empty component at index 2 is looked up as "." inside lib, while an empty text at index 0
      // is passed on unchanged.
      String path = getIndex() != 0 && lastPathComponent.isEmpty() ? "." : lastPathComponent;
      ResolvedModuleInfo moduleInfo = NodeModuleSearchUtil.resolveModuleByExactPath(baseDir, path);
      if (moduleInfo == null) {
        continue;
      }
      // Each context directory that yields a module with a findable main file adds one result, so
      // several contexts can give several targets.
      PsiFile file = PsiManager.getInstance(project).findFile(moduleInfo.getModuleMainFile());
      if (file != null) {
        results.add(new PsiElementResolveResult(file));
      }
    }

    int resultCount = results.size();
    return resultCount > 0 ? results.toArray(new ResolveResult[resultCount]) : ResolveResult.EMPTY_ARRAY;
  }

  @Nullable
  private Project getProject() {
    PsiElement element = getFileReferenceSet().getElement();
    return element != null ? element.getProject() : null;
  }

  @Override
  protected Object createLookupItem(PsiElement psiElement) {
    PsiFile psiFile = ObjectUtils.tryCast(psiElement, PsiFile.class);
    if (psiFile == null || !psiElement.isPhysical()) {
      return null;
    }

    String fileName = psiFile.getName();
    RegistryValue withExtValue = Registry.get(COMPLETE_REQUIRED_FILENAME_WITH_EXTENSION);
    // A custom item is built only for .js files while the registry flag is off: "util.js" is then
    // inserted as "util" but still displayed as "util.js"; in every other case null is returned.
    if (!fileName.endsWith(".js") || withExtValue.asBoolean()) {
      return null;
    }

    String nameWithoutExt = FileUtilRt.getNameWithoutExtension(fileName);

    return LookupElementBuilder.create(psiFile, nameWithoutExt)
      .withIcon(psiFile.getIcon(0))
      .withPresentableText(fileName);
  }

  @NotNull
  @Override
  public String getFileNameToCreate() {
    String text = getText();
    // An extensionless last component borrows the extension of the file that holds the reference,
    // so "helper" written in app.ts yields "helper.ts"; anything else uses the default name.
    if (!StringUtil.containsChar(text, '.') && isLast()) {
      PsiFile psiFile = getElement().getContainingFile();
      if (psiFile != null) {
        VirtualFile vFile = psiFile.getVirtualFile();
        if (vFile != null) {
          String fileNameWithExt = text + '.' + vFile.getExtension();
          return fileNameWithExt;
        }
      }
    }

    String fileNameToCreate = super.getFileNameToCreate();
    return fileNameToCreate;
  }

  @Override
  protected PsiElement rename(String newName) throws IncorrectOperationException {
    // Keeps the name extensionless if the reference was written that way, then restores a leading
    // "./" when the first component was ".", so "./util" renamed to "helper.js" becomes
    // "./helper".
    newName = fixExtension(newName);
    if (!getFileReferenceSet().isAbsolutePathReference()) {
      FileReference reference = getFileReferenceSet().getReference(0);
      if (".".equals(reference.getText())) {
        newName = "./" + newName;
      }
    }
    return super.rename(newName);
  }

  private String fixExtension(String newName) {
    String text = getText();
    // Only reference text with no dot strips the new name's last extension; a reference written as
    // "util.js" keeps "helper.js" whole.
    if (text.indexOf('.') == -1) {
      int index = newName.lastIndexOf('.');
      if (index != -1) {
        newName = newName.substring(0, index);
      }
    }
    return newName;
  }
}
