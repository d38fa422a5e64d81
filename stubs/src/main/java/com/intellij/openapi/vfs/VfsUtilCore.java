// Stands in for the host IDE's API: virtual file helpers.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
  public static VirtualFile[] toVirtualFileArray(java.util.Collection<? extends VirtualFile> files) {
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** The path of the file below the ancestor, with the separator; null when the file is not below it. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!file.toNioPath().startsWith(ancestor.toNioPath())) {
      return null;
    }
    return ancestor.toNioPath().relativize(file.toNioPath()).toString().replace(java.io.File.separatorChar, separator);
  }

  public static String loadText(VirtualFile file) throws java.io.IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    return file.toNioPath().startsWith(ancestor.toNioPath()) && !(strict && file.equals(ancestor));
  }

  public static boolean isAncestor(java.io.File ancestor, java.io.File file, boolean strict) {
    return com.intellij.openapi.util.io.FileUtil.isAncestor(ancestor, file, strict);
  }
}
