// Stands in for the host IDE's API: unpacks zip archives.
package com.intellij.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {
  private ZipUtil() {
  }

  /** Unpacks the entries the filter takes (all without one) into the folder, over what stands there. */
  public static void extract(File zipFile, File outputDir, FilenameFilter filter) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        File file = new File(outputDir, entry.getName());
        if (!file.toPath().normalize().startsWith(outputDir.toPath().normalize())) {
          throw new IOException("Entry outside the folder: " + entry.getName());
        }
        if (filter != null && !filter.accept(file.getParentFile(), file.getName())) {
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(file.toPath());
        }
        else {
          Files.createDirectories(file.getParentFile().toPath());
          Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
