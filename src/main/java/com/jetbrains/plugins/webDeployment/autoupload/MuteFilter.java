/*
 * Builds predicates that tell whether a local file should be ignored. One factory matches the
 * exact paths touched by VCS changes, and the other matches anything under a set of roots. Each
 * filter answers for an existing VirtualFile, or for a parent and a child name, which covers a
 * file that has no VirtualFile yet; both forms compare by path.
 */
package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Tells which local files automatic upload leaves alone while the IDE itself writes them. */
public abstract class MuteFilter {
  public abstract boolean isMuted(@NotNull VirtualFile file);

  public abstract boolean isMuted(@NotNull VirtualFile parent, @NotNull String fileName);

  /** Mutes the files of the changes, before and after them. */
  public static MuteFilter create(@NotNull Change[] changes) {
    // Exact path strings kept in a list, so each lookup scans every entry and duplicates do no
    // harm.
    List<String> paths = new ArrayList<>();
    for (Change change : changes) {
      // Both revisions are taken, so a moved or renamed file is muted at its old and its new path;
      // the null revision of an added or deleted file is skipped.
      for (ContentRevision revision : new ContentRevision[]{change.getBeforeRevision(), change.getAfterRevision()}) {
        if (revision != null) {
          paths.add(revision.getFile().getPath());
        }
      }
    }
    return new MuteFilter() {
      @Override
      public boolean isMuted(@NotNull VirtualFile file) {
        return paths.contains(file.getPath());
      }

      @Override
      public boolean isMuted(@NotNull VirtualFile parent, @NotNull String fileName) {
        // The joined path must equal a stored path exactly, with no ancestry check.
        return paths.contains(DeploymentPathUtils.join(parent.getPath(), fileName));
      }
    };
  }

  /** Mutes everything under the roots, the roots included. */
  public static MuteFilter create(@NotNull Collection<VirtualFile> roots) {
    return new MuteFilter() {
      @Override
      public boolean isMuted(@NotNull VirtualFile file) {
        for (VirtualFile root : roots) {
          // The non-strict check makes a root itself count as muted, not only its descendants.
          if (VfsUtilCore.isAncestor(root, file, false)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public boolean isMuted(@NotNull VirtualFile parent, @NotNull String fileName) {
        String path = DeploymentPathUtils.join(parent.getPath(), fileName);
        for (VirtualFile root : roots) {
          // Works on path strings, because the named child may not exist in the virtual file
          // system.
          if (DeploymentPathUtils.isAncestor(root.getPath(), path)) {
            return true;
          }
        }
        return false;
      }
    };
  }
}
