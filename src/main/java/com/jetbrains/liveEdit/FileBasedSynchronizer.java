package com.jetbrains.liveEdit;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A synchronizer that sends whole files: a changed file waits until the next flush.
 */
public abstract class FileBasedSynchronizer extends PsiSynchronizer {
  /**
   * Keeps files in the order they were scheduled, and each file only once; the set is also the
   * lock for waiting work.
   */
  protected final Set<PsiFile> pendingFiles = new LinkedHashSet<>();

  /** The file's current text. */
  @NotNull
  public static CharSequence getChars(@NotNull PsiFile file) {
    return file.getViewProvider().getContents();
  }

  /** True when the file did not wait yet. */
  public boolean scheduleFile(@NotNull PsiFile file) {
    synchronized (pendingFiles) {
      // False when the file was already waiting.
      return pendingFiles.add(file);
    }
  }

  @Override
  public boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file) {
    return scheduleFile(file);
  }
}
