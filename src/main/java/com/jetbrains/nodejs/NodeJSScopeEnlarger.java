/*
 * Gives every file an extra resolve scope made of the first file in
 * NodeJSIndexableSetContributor.getFiles(), so that file's symbols can be resolved and suggested
 * anywhere. When the set is empty or no PsiFile is found for its file, null is returned and no
 * scope is added.
 */
package com.jetbrains.nodejs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveScopeEnlarger;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Makes sure IntelliJ shows suggestions for NodeJS core modules.
 */
public class NodeJSScopeEnlarger extends ResolveScopeEnlarger {

  public SearchScope getAdditionalResolveScope(@NotNull final VirtualFile vFile, final Project project) {
    final Iterator<VirtualFile> iterator = NodeJSIndexableSetContributor.getFiles().iterator();
    if (iterator.hasNext()) {
      final PsiFile psiFile = PsiManager.getInstance(project).findFile(iterator.next());
      if (psiFile != null) {
        return new LocalSearchScope(psiFile);
      }
    }
    return null;
  }

}
