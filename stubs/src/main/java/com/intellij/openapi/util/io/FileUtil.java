// Stands in for the host IDE's API: file helpers over java.nio.
package com.intellij.openapi.util.io;

import com.intellij.util.Processor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtil {
  private FileUtil() {
  }

  public static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null && !Files.isSymbolicLink(file.toPath())) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  public static boolean processFilesRecursively(File root, Processor<File> processor) {
    if (!processor.process(root)) {
      return false;
    }
    File[] children = root.listFiles();
    if (children != null) {
      for (File child : children) {
        if (!processFilesRecursively(child, processor)) {
          return false;
        }
      }
    }
    return true;
  }

  public static void writeToFile(File file, String text) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
  }

  public static File createTempDirectory(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File dir = Files.createTempDirectory(prefix).toFile();
    if (deleteOnExit) {
      dir.deleteOnExit();
    }
    return dir;
  }
}
