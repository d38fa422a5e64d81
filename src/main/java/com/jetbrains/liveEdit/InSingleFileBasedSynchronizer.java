package com.jetbrains.liveEdit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file-based synchronizer whose files are sent one by one, each whole, and only while they have no syntax errors;
 * elements of a file that wait to be sent alone are dropped once the whole file goes.
 */
public abstract class InSingleFileBasedSynchronizer extends FileBasedSynchronizer {
  /**
   * Guarded by the pendingFiles lock.
   */
  protected final List<PsiElement> pendingElements = new ArrayList<>();
  private final Set<VirtualFile> incorrectFiles = new LinkedHashSet<>();

  /** The files whose last change left syntax errors in them. */
  @NotNull
  public List<VirtualFile> getIncorrectFiles() {
    synchronized (incorrectFiles) {
      // A copy, so callers can read it without holding the lock.
      return new ArrayList<>(incorrectFiles);
    }
  }

  /** The file's text when it has no syntax errors, else null; either way the file's waiting elements are dropped. */
  @Nullable
  public CharSequence getFileTextIfValidAndRemoveRelatedPendingElements(@NotNull PsiFile file) {
    synchronized (pendingFiles) {
      // Elements are dropped even when the file has errors and its text is not returned.
      pendingElements.removeIf(element -> file.equals(element.getContainingFile()));
    }
    return checkErrors(file) ? null : getChars(file);
  }

  /** Notes whether the file has syntax errors and tells so. */
  private boolean checkErrors(@NotNull PsiFile file) {
    boolean hasErrors = PsiTreeUtil.hasErrorElements(file);
    synchronized (incorrectFiles) {
      if (hasErrors) {
        incorrectFiles.add(file.getVirtualFile());
      }
      else {
        incorrectFiles.remove(file.getVirtualFile());
      }
    }
    return hasErrors;
  }

  @Nullable
  @Override
  public Runnable flushSyncTask() {
    // Files are grouped by project, so update runs once per project.
    MultiMap<Project, VirtualFile> projectToFiles = MultiMap.createSmart();
    synchronized (pendingFiles) {
      if (pendingFiles.isEmpty()) {
        return null;
      }
      for (PsiFile file : pendingFiles) {
        // Error state is refreshed at flush, so incorrectFiles is current when update reads it.
        checkErrors(file);
        projectToFiles.putValue(file.getProject(), file.getVirtualFile());
      }
      // Cleared under the same lock, so a file scheduled after this waits for the next flush.
      pendingFiles.clear();
    }
    // The task runs later, outside the lock, using the grouped copy.
    return () -> {
      for (Project project : projectToFiles.keySet()) {
        update(project, projectToFiles.get(project));
      }
    };
  }

  /** Sends the changed files to the project's debug sessions. */
  protected abstract void update(@NotNull Project project, @NotNull Collection<VirtualFile> files);
}
