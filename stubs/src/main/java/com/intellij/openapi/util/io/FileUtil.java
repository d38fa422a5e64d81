// Stands in for the host IDE's API: file helpers over java.io.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileUtil {
  private FileUtil() {
  }

  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** The path of the file from the base folder (with "../" to go up), with the separator; null when they have no common root. */
  public static String getRelativePath(String basePath, String filePath, char separator) {
    java.nio.file.Path base = java.nio.file.Path.of(basePath);
    java.nio.file.Path file = java.nio.file.Path.of(filePath);
    if (base.getRoot() == null ? file.getRoot() != null : !base.getRoot().equals(file.getRoot())) {
      return null;
    }
    String path = base.relativize(file).toString().replace(File.separatorChar, separator);
    return path.isEmpty() ? "." : path;
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String getNameWithoutExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    return Files.createTempFile(prefix, suffix).toFile();
  }

  public static File createTempDirectory(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    // The suffix is joined to the prefix, so it lands before the random part of the name, unlike
    // the host's FileUtil, which names the folder prefix, then random part, then suffix.
    File dir = Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
    if (deleteOnExit) {
      dir.deleteOnExit();
    }
    return dir;
  }

  public static boolean createDirectory(File dir) {
    return dir.isDirectory() || dir.mkdirs();
  }

  public static boolean createParentDirs(File file) {
    File parent = file.getParentFile();
    return parent == null || createDirectory(parent);
  }

  public static boolean delete(File file) {
    if (!file.exists()) {
      return true;
    }
    try (Stream<Path> paths = Files.walk(file.toPath())) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    catch (IOException e) {
      return false;
    }
    return !file.exists();
  }

  public static boolean processFilesRecursively(File root, com.intellij.util.Processor<File> processor) {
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
    createParentDirs(file);
    Files.writeString(file.toPath(), text, java.nio.charset.StandardCharsets.UTF_8);
  }

  public static void writeToFile(File file, byte[] bytes) throws IOException {
    createParentDirs(file);
    Files.write(file.toPath(), bytes);
  }

  public static String loadFile(File file) throws IOException {
    return loadFile(file, "UTF-8");
  }

  public static String loadFile(File file, String encoding) throws IOException {
    return Files.readString(file.toPath(), java.nio.charset.Charset.forName(encoding));
  }

  public static String loadTextAndClose(java.io.Reader reader) throws IOException {
    try (reader) {
      java.io.StringWriter text = new java.io.StringWriter();
      reader.transferTo(text);
      return text.toString();
    }
  }

  public static boolean isAbsolute(String path) {
    return new File(path).isAbsolute();
  }

  /** The path with "." and ".." resolved, in system independent form. */
  public static String toCanonicalPath(String path) {
    return toSystemIndependentName(java.nio.file.Path.of(path).normalize().toString());
  }

  public static byte[] loadBytes(java.io.InputStream stream) throws IOException {
    return stream.readAllBytes();
  }

  /** A new file in the folder, named prefix + a number + suffix; kept only as a free name when create is false. */
  public static File createTempFile(File dir, String prefix, String suffix, boolean create, boolean deleteOnExit) throws IOException {
    File file = Files.createTempFile(dir.toPath(), prefix, suffix).toFile();
    if (!create) {
      Files.delete(file.toPath());
    }
    if (deleteOnExit) {
      file.deleteOnExit();
    }
    return file;
  }

  public static boolean filesEqual(File file1, File file2) {
    // Paths are compared with Path.equals, so letter case counts wherever that method counts it,
    // unlike the host's FileUtil, which ignores case on file systems it treats as
    // case-insensitive.
    return file1 == null ? file2 == null : file2 != null && file1.getAbsoluteFile().toPath().normalize().equals(file2.getAbsoluteFile().toPath().normalize());
  }

  public static void copy(File from, File to) throws IOException {
    createParentDirs(to);
    Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    java.nio.file.Path a = ancestor.toPath().toAbsolutePath().normalize();
    java.nio.file.Path f = file.toPath().toAbsolutePath().normalize();
    return f.startsWith(a) && !(strict && f.equals(a));
  }

  public static File createTempDirectory(File dir, String prefix, String suffix, boolean deleteOnExit) throws IOException {
    // The suffix is ignored here, unlike the host's FileUtil, which ends the folder name with it.
    File directory = java.nio.file.Files.createTempDirectory(dir.toPath(), prefix).toFile();
    if (deleteOnExit) {
      directory.deleteOnExit();
    }
    return directory;
  }

  public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File file = createTempFile(prefix, suffix);
    if (deleteOnExit) {
      file.deleteOnExit();
    }
    return file;
  }

  public static void setExecutableAttribute(String path, boolean executable) throws IOException {
    if (!new File(path).setExecutable(executable, false)) {
      throw new IOException("Cannot make " + path + (executable ? " executable" : " not executable"));
    }
  }

  public static void copy(java.io.InputStream from, java.io.OutputStream to) throws IOException {
    from.transferTo(to);
  }

  /** The name with the characters that file systems refuse replaced by underscores. */
  public static String sanitizeFileName(String name) {
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
