/*
 * Lets a CSS change reach the page either as a single declaration or as the whole style sheet.
 * When live edit is operable for the project, schedule puts the declaration around a change into
 * pendingElements; any other change schedules the file. Both collections are guarded by the
 * pendingFiles lock that the base classes also use. flushSyncTask drains the declarations, asks
 * the base class for the file task, and returns one task that sets each still valid declaration's
 * value and then runs the file task.
 */
package com.jetbrains.liveEdit;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Style sheets: while a session updates on changes, a changed declaration goes alone as a property of its rule;
 * every other change sends the whole style sheet.
 */
public class CssSynchronizer extends InSingleFileBasedSynchronizer {
  @Override
  public boolean canHandle(@NotNull FileType fileType) {
    return fileType == CssFileType.INSTANCE;
  }

  @Override
  public boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file) {
    if (LiveEditManager.getInstance().isLiveOperable(file.getProject())) {
      // The search starts at the parent itself, so a change directly inside a declaration finds
      // that declaration.
      CssDeclaration declaration = PsiTreeUtil.getParentOfType(parent, CssDeclaration.class, false);
      if (declaration != null) {
        // pendingElements is guarded by the pendingFiles lock, the same one the base class takes
        // when it drops a file's elements.
        synchronized (pendingFiles) {
          if (pendingElements.contains(declaration)) {
            // The declaration already waits; its current value is read at flush time, so nothing
            // new is added.
            return false;
          }
          pendingElements.add(declaration);
          return true;
        }
      }
    }
    // Also reached when no declaration surrounds the change, such as a whole rule being added, so
    // the whole file is sent.
    return scheduleFile(file);
  }

  @Nullable
  @Override
  public Runnable flushSyncTask() {
    List<PsiElement> declarations;
    synchronized (pendingFiles) {
      // Copied and cleared under the lock, so declarations scheduled after this go to the next
      // flush.
      declarations = new ArrayList<>(pendingElements);
      pendingElements.clear();
    }
    // The base class clears the pending files and checks them for syntax errors here; it returns
    // null when no file waits.
    Runnable filesTask = super.flushSyncTask();
    if (declarations.isEmpty()) {
      return filesTask;
    }
    return () -> {
      for (PsiElement element : declarations) {
        CssDeclaration declaration = (CssDeclaration)element;
        // A declaration deleted since it was scheduled is skipped.
        if (declaration.isValid()) {
          CssTermList value = declaration.getValue();
          // A declaration without a value sends null as its value.
          ApplicationInspector.getInstance().setCssProperty(declaration.getProject(), declaration.getContainingFile().getVirtualFile(),
                                                            declaration, value == null ? null : value.getText());
        }
      }
      // Single declarations are sent first, then any whole files.
      if (filesTask != null) {
        filesTask.run();
      }
    };
  }

  @Override
  protected void update(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    ApplicationInspector.getInstance().scheduleUpdateCss(project, files, this);
  }

  @Override
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    ApplicationInspector.getInstance().reloadPagesContainingCss(project, file);
  }
}
