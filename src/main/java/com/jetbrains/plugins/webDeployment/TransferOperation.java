/*
 * Models the steps of a transfer run as operations: creating a folder, uploading a file, moving or
 * re-uploading an item, and deleting one. Each resolves its remote paths on the run's connection.
 * A caller takes short and detailed texts for progress, runs execute with a shared
 * ExecutionContext and, on failure, asks for an error message that includes the reason. Operations
 * that name local items follow local moves through onLocalMove, which rewrites their paths with
 * updateOnParentMove. Successful steps bump counters in the context, and uploads record base
 * revisions and refresh remote change notifications.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.conflicts.RemoteChangeNotifier;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** One step of a transfer run, done on the run's server. */
public abstract class TransferOperation {
  /**
   * Used by Copy to log a failed base revision update without failing the upload.
   */
  private static final Logger LOG = Logger.getInstance(TransferOperation.class);

  /**
   * Short text for the progress bar; getDetailedText names the items involved.
   */
  public abstract String getProgressText(ExecutionContext context);

  public abstract String getDetailedText(ExecutionContext context);

  public abstract void execute(ExecutionContext context) throws FileSystemException;

  /**
   * Builds the message shown when execute failed, with the given reason inserted.
   */
  public abstract String getErrorMessage(ExecutionContext context, String reason);

  /** A local item the operation works on was moved (before the operation ran): the operation follows it. */
  public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) throws FileSystemException {
  }

  /** Whether two modification times are the same within the accuracy (in milliseconds) of the file systems they come from. */
  public static boolean areTimestampsEqual(long first, long second, double accuracy) {
    // Example: 1000 and 1999 with accuracy 1000 differ by 999, so they count as equal; 2001 would
    // not.
    return Math.abs(first - second) <= accuracy;
  }

  /** The path after its folder or one of its parents was moved from one place to another. */
  protected static String updateOnParentMove(String path, FileObject from, FileObject to, boolean caseSensitive) {
    String fromPath = from.getName().getPath();
    // Case-insensitive systems compare lowercased copies, but the relative part is cut from the
    // original path, so its case is kept.
    String comparedPath = caseSensitive ? path : path.toLowerCase();
    String comparedFrom = caseSensitive ? fromPath : fromPath.toLowerCase();
    if (DeploymentPathUtils.isAncestor(comparedFrom, comparedPath)) {
      // Example: path /a/b/c.txt, with /a/b moved to /x, gives /x/c.txt; the moved folder's own
      // path gives /x.
      return DeploymentPathUtils.join(to.getName().getPath(), DeploymentPathUtils.getRelativePath(fromPath, path));
    }
    // Paths outside the moved folder come back unchanged.
    return path;
  }

  public static class CreateFolder extends TransferOperation {
    private final WebServerConfig.RemotePath myPath;

    public CreateFolder(WebServerConfig.RemotePath path) {
      myPath = path;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return WDBundle.message("creating.folder");
    }

    @Override
    public String getDetailedText(ExecutionContext context) {
      return WDBundle.message("creating.folder.0", context.getServer().getPresentablePath(myPath));
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      // VFS createFolder also creates missing parents and does nothing when the folder already
      // exists.
      context.getConnection().resolve(myPath).createFolder();
    }

    @Override
    public String getErrorMessage(ExecutionContext context, String reason) {
      return WDBundle.message("creating.folder.0.failed", context.getServer().getPresentablePath(myPath), reason);
    }
  }

  /** Uploads a local file, remembers what it uploaded as the file's base revision and lets the change notifier check it again. */
  public static class Copy extends TransferOperation {
    /**
     * Not final, because onLocalMove swaps in the moved local file.
     */
    private FileObject mySource;
    private final WebServerConfig.RemotePath myTarget;

    public Copy(FileObject source, WebServerConfig.RemotePath target) {
      mySource = source;
      myTarget = target;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return WDBundle.message("uploading.file");
    }

    @Override
    public String getDetailedText(ExecutionContext context) {
      return WDBundle.message("upload.0.to.1", mySource.getName().getPath(), context.getServer().getPresentablePath(myTarget));
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      FileObject target = context.getConnection().resolve(myTarget);
      byte[] content;
      try {
        // The whole file is read into memory before the target is opened for writing, so a failed
        // read leaves the remote file untouched.
        content = FileTransferUtil.getContent(mySource, context.getProgressIndicator());
        FileObject parent = target.getParent();
        if (parent != null) {
          // Makes sure the remote parent folder exists before the write.
          parent.createFolder();
        }
        try (OutputStream out = target.getContent().getOutputStream()) {
          out.write(content);
        }
      }
      catch (FileSystemException e) {
        // VFS failures pass through unchanged; other I/O failures are wrapped, so callers deal
        // only with FileSystemException.
        throw e;
      }
      catch (IOException e) {
        throw new CustomFileSystemException(e.getMessage());
      }
      // Refresh drops cached attributes, so the modification time read below is the server's time
      // after this upload.
      target.refresh();
      context.incCounter("transfer.details.transferred");
      Project project = context.getProject();
      DeploymentRevisionTracker tracker = context.getRevisionTracker();
      // Only files up to MAX_FILE_SIZE (2,097,152 bytes) get a base revision; a 3 MB file is still
      // uploaded and counted but not recorded.
      if (tracker != null && content.length <= DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
        // The server's modification time after the write, stored with the exact uploaded bytes as
        // the base revision.
        long timestamp = target.getContent().getLastModifiedTime();
        try {
          tracker.putBaseRevision(mySource.getName().getPath(), context.getServer(), () -> new DeploymentRevisionTracker.Revision(timestamp, content));
        }
        catch (IOException e) {
          // A failed revision update is only logged; the upload still counts as done.
          LOG.warn(e);
        }
      }
      // Skipped when there is no project or it was disposed during the run.
      if (project != null && !project.isDisposed()) {
        RemoteChangeNotifier notifier = RemoteChangeNotifier.getInstance(project);
        if (notifier != null) {
          notifier.updateNotificationsForLocalItem(mySource, context);
        }
      }
    }

    @Override
    public String getErrorMessage(ExecutionContext context, String reason) {
      return WDBundle.message("upload.0.failed", mySource.getName().getPath(), reason);
    }

    @Override
    public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) throws FileSystemException {
      // Matches case-sensitively; if the new local file cannot be resolved, the old source is
      // kept.
      String path = updateOnParentMove(mySource.getName().getPath(), sourceFrom, sourceTo, true);
      FileObject moved = DeploymentPathUtils.getLocalFile(path);
      if (moved != null) {
        mySource = moved;
      }
    }
  }

  /** Moves an item on the server; when the server does not have it, the local item is uploaded to the new place instead. */
  public static class RemoteMoveOrUpload extends TransferOperation {
    /**
     * Mutable, since onLocalMove rewrites it after a local folder move.
     */
    private String myLocalPath;
    private final WebServerConfig.RemotePath myOldPath;
    private final WebServerConfig.RemotePath myNewPath;
    private final boolean myDirectory;

    public RemoteMoveOrUpload(String localPath, WebServerConfig.RemotePath oldPath, WebServerConfig.RemotePath newPath, boolean directory) {
      myLocalPath = localPath;
      myOldPath = oldPath;
      myNewPath = newPath;
      myDirectory = directory;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return WDBundle.message("moving.item");
    }

    @Override
    public String getDetailedText(ExecutionContext context) {
      return WDBundle.message("move.0.to.1", context.getServer().getPresentablePath(myOldPath), context.getServer().getPresentablePath(myNewPath));
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      FileObject oldItem = context.getConnection().resolve(myOldPath);
      // When the old item is on the server, its new parent is created first, then it is moved and
      // counted as moved.
      if (oldItem.exists()) {
        FileObject newItem = context.getConnection().resolve(myNewPath);
        newItem.getParent().createFolder();
        oldItem.moveTo(newItem);
        context.incCounter("transfer.details.moved");
        return;
      }
      FileObject local = DeploymentPathUtils.getLocalFile(myLocalPath);
      // With neither the old remote item nor the local item present, the operation ends with no
      // error and no count.
      if (local == null || !local.exists()) {
        return;
      }
      if (myDirectory) {
        // A folder is copied with all it holds and counted as one transfer, however many files it
        // contains.
        context.getConnection().resolve(myNewPath).copyFrom(local, Selectors.SELECT_ALL);
        context.incCounter("transfer.details.transferred");
      }
      else {
        // A single file goes through Copy, which counts it and records its base revision.
        new Copy(local, myNewPath).execute(context);
      }
    }

    @Override
    public String getErrorMessage(ExecutionContext context, String reason) {
      // Names the old path, even when the failure came from the upload fallback.
      return WDBundle.message("move.0.failed", context.getServer().getPresentablePath(myOldPath), reason);
    }

    @Override
    public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) {
      // Only the stored path is rewritten; the local file is resolved when execute runs.
      myLocalPath = updateOnParentMove(myLocalPath, sourceFrom, sourceTo, true);
    }
  }

  public static class Delete extends TransferOperation {
    private final WebServerConfig.RemotePath myPath;
    private final boolean myDirectory;
    private final boolean myMissingOk;

    public Delete(WebServerConfig.RemotePath path, boolean directory, boolean missingOk) {
      myPath = path;
      myDirectory = directory;
      myMissingOk = missingOk;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return WDBundle.message("deleting.item");
    }

    @Override
    public String getDetailedText(ExecutionContext context) {
      return WDBundle.message("delete.0", context.getServer().getPresentablePath(myPath));
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      FileObject item = context.getConnection().resolve(myPath);
      // A missing item is ignored when missingOk is set, without bumping the deleted count;
      // otherwise it fails with an item-not-found message.
      if (!item.exists()) {
        if (myMissingOk) {
          return;
        }
        throw new CustomFileSystemException(WDBundle.message("item.not.found.0", context.getServer().getPresentablePath(myPath)));
      }
      if (myDirectory) {
        // deleteAll removes the folder with everything below it; delete removes just the item.
        item.deleteAll();
      }
      else {
        item.delete();
      }
      context.incCounter("transfer.details.deleted");
    }

    @Override
    public String getErrorMessage(ExecutionContext context, String reason) {
      return WDBundle.message("delete.0.failed", context.getServer().getPresentablePath(myPath), reason);
    }
  }
}
