package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Paths of local files and of items on servers ('/'-separated), and the local files as file objects. */
public final class DeploymentPathUtils {
  private DeploymentPathUtils() {
  }

  /** The two parts joined with one '/'; an empty part gives the other. */
  public static String join(@Nullable String parent, @Nullable String child) {
    // An empty parent gives the child as it is, a leading '/' included, and a null child gives "".
    if (StringUtil.isEmpty(parent)) {
      return StringUtil.notNullize(child);
    }
    // Example: ("/root/", "/a/b") gives "/root/a/b", and ("/", "a") gives "/a". A child of just
    // "/" gives the parent unchanged.
    String tail = StringUtil.trimStart(StringUtil.notNullize(child), "/");
    if (tail.isEmpty()) {
      return parent;
    }
    return StringUtil.trimEnd(parent, "/") + "/" + tail;
  }

  /** The address of a web path on a server with the URL. */
  public static String joinWebPath(@Nullable String url, @Nullable String webPath) {
    return join(StringUtil.notNullize(url), webPath);
  }

  /**
   * A path counts as its own ancestor. The added '/' keeps "/ab" from counting as below "/a", and
   * an ancestor of "/" covers every absolute path.
   */
  public static boolean isAncestor(@NotNull String ancestor, @NotNull String path) {
    return path.equals(ancestor) || path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
  }

  /** The path below the ancestor, empty for the ancestor itself. */
  public static String getRelativePath(@NotNull String ancestor, @NotNull String path) {
    // Precondition: isAncestor(ancestor, path) holds. Example: ("/a", "/a/b/c") gives "b/c", and
    // ("/", "/x") gives "x".
    return path.equals(ancestor) ? "" : path.substring(ancestor.endsWith("/") ? ancestor.length() : ancestor.length() + 1);
  }

  /** The path of an item of a server's file system below the server's root folder. */
  public static WebServerConfig.RemotePath getRemotePath(@NotNull FileName name, @NotNull Deployable server) {
    String root = server.getServerConfig().getRootPath(FileTransferConfig.Origin.Default);
    String path = name.getPath();
    // A path outside the root folder is kept as it is. The root itself becomes "/", because
    // join("/", "") gives "/".
    if (root != null && isAncestor(root, path)) {
      path = join("/", getRelativePath(root, path));
    }
    return new WebServerConfig.RemotePath(path);
  }

  @Nullable
  public static FileObject getLocalFile(@NotNull String path) {
    try {
      // Null when VFS cannot make a file object for the path.
      return VFS.getManager().toFileObject(new File(FileUtil.toSystemDependentName(path)));
    }
    catch (FileSystemException e) {
      return null;
    }
  }

  /** What collecting a local folder for upload met: files it could not read, and paths it left out as excluded. */
  public static final class ErrorsAndExclusions {
    /**
     * Only collect fills these lists; the getters give read-only views of them.
     */
    private final List<String> myErrors = new ArrayList<>();
    private final List<String> myExcludedPaths = new ArrayList<>();

    public List<String> getReadOnlyErrors() {
      return Collections.unmodifiableList(myErrors);
    }

    public List<String> getReadOnlyPaths() {
      return Collections.unmodifiableList(myExcludedPaths);
    }
  }

  /** Adds the operations that upload the local item (a folder with all it holds) to the context's server. */
  public static ErrorsAndExclusions processOutgoing(@NotNull FileObject source, @NotNull List<TransferOperation> operations,
                                                    @NotNull ExecutionContext context) throws FileSystemException {
    ErrorsAndExclusions result = new ErrorsAndExclusions();
    collect(source, operations, context, result);
    return result;
  }

  private static void collect(FileObject source, List<TransferOperation> operations, ExecutionContext context,
                              ErrorsAndExclusions result) throws FileSystemException {
    // The mapping lookup compares '/'-separated paths, so the system separators are replaced
    // first.
    String localPath = FileUtil.toSystemIndependentName(new File(source.getName().getPath()).getPath());
    Pair<DeploymentPathMapping, Boolean> mapping =
      context.getConfig().getNearestMappingForLocal(localPath, false, true, false, context.getServer());
    // With no mapping the item and everything below it are skipped. It is reported only when the
    // lookup marks it as excluded.
    if (mapping.getFirst() == null) {
      if (Boolean.TRUE.equals(mapping.getSecond())) {
        result.myExcludedPaths.add(localPath);
      }
      return;
    }
    WebServerConfig.RemotePath remotePath = mapping.getFirst().mapToDeployPath(localPath, context.getServer());
    // An excluded server path skips the whole subtree, so none of its children are visited.
    if (PublishConfig.isRemotePathExcluded(remotePath, context.getServer().getServerConfig(), context.getConfig())) {
      result.myExcludedPaths.add(remotePath.path);
      return;
    }
    if (source.isFolder()) {
      // The folder operation is added before those of its children, so the list always creates a
      // parent before anything inside it.
      operations.add(new TransferOperation.CreateFolder(remotePath));
      for (FileObject child : source.getChildren()) {
        collect(child, operations, context, result);
      }
    }
    else if (!source.isReadable()) {
      // An unreadable file is only recorded, and collecting goes on with the rest.
      result.myErrors.add(WDBundle.message("cannot.read.0", localPath));
    }
    else {
      operations.add(new TransferOperation.Copy(source, remotePath));
    }
  }
}
