package com.jetbrains.liveEdit;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the changes of the files of one kind while a debug session runs and hands them on, as one task, to the
 * pages and VMs of the sessions.
 */
public abstract class PsiSynchronizer {
  /**
   * Implementations are registered as extensions under this name.
   */
  public static final ExtensionPointName<PsiSynchronizer> EP_NAME = ExtensionPointName.create("com.jetbrains.liveEdit.psiSynchronizer");

  /** The synchronizer of the file type; null when no synchronizer handles it. */
  @Nullable
  public static PsiSynchronizer get(@NotNull FileType fileType) {
    // The first registered synchronizer that accepts the type wins; later ones for the same type
    // are never asked.
    for (PsiSynchronizer synchronizer : EP_NAME.getExtensions()) {
      if (synchronizer.canHandle(fileType)) {
        return synchronizer;
      }
    }
    return null;
  }

  /**
   * Decides which synchronizer get returns for a type, so two implementations should not both
   * accept the same type.
   */
  public abstract boolean canHandle(@NotNull FileType fileType);

  /**
   * Takes a change of the file's tree: the child that was added (0), removed (1), replaced (2) or changed (3) in the
   * parent. True when something new waits to be synchronized.
   */
  public abstract boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file);

  /** The task that synchronizes what waits, which no longer waits then; null when nothing waits. */
  @Nullable
  public abstract Runnable flushSyncTask();

  /** Reloads the pages that show the file. */
  public abstract void reload(@NotNull VirtualFile file, @NotNull Project project);
}
