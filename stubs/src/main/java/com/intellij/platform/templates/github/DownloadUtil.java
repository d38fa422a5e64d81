// Stands in for the host IDE's API: downloads a URL into a file, which appears only once complete.
package com.intellij.platform.templates.github;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class DownloadUtil {
  private DownloadUtil() {
  }

  /**
   * The indicator is ignored here, so no progress shows and nothing cancels, unlike the platform,
   * which reports to it.
   */
  public static void downloadAtomically(ProgressIndicator indicator, String url, File outputFile) throws IOException {
    Path target = outputFile.toPath();
    Path parent = target.toAbsolutePath().getParent();
    Files.createDirectories(parent);
    Path temp = Files.createTempFile(parent, "download", ".tmp");
    try (InputStream in = new URI(url).toURL().openStream()) {
      Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      throw new IOException("Bad URL: " + url, e);
    }
    finally {
      Files.deleteIfExists(temp);
    }
  }
}
