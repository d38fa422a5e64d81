package com.jetbrains.nodejs.settings.coreModules;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.io.tar.TarEntry;
import com.intellij.util.io.tar.TarInputStream;
import com.jetbrains.nodejs.settings.TaskRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

public class NodeCoreModuleFilesFromArchiveFileSupplier implements NodeCoreModuleFilesSupplier {
  private static final char PATH_SEPARATOR = '/';
  @NotNull private final File myTarGzFile;
  /**
   * Cached answer of isSingleTopLevelDir: null until the first scan, after which that question
   * never reopens the archive for this instance.
   */
  private Boolean mySingleTopLevelDir = null;

  public NodeCoreModuleFilesFromArchiveFileSupplier(@NotNull File file) {
    myTarGzFile = file;
  }

  @Override
  public void fillSourceRootWithCoreModuleSourceFiles(@NotNull final File nodeHomeDir,
                                                      @NotNull final File sourceRootDir,
                                                      @NotNull TaskRunner taskRunner) throws IOException {
    taskRunner.runModalTaskSynchronously(new ThrowableComputable<Boolean, IOException>() {
      @Override
      public Boolean compute() throws IOException {
        final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        indicator.setText("Unpacking Node.js core library from " + myTarGzFile.getName() + " ...");

        unTarJavaScriptSources(sourceRootDir);

        indicator.setText("Creating Node.js Core Library ...");
        return true;
      }
    });
  }

  /**
   * Reports true only when every entry shares the same first path segment; "node-v1/lib/fs.js"
   * plus "node-v1/doc/a.json" gives true, and adding "README" gives false. An empty archive or a
   * single entry also gives true, since the loop ends without finding a mismatch.
   */
  public boolean isSingleTopLevelDir() throws IOException {
    if (mySingleTopLevelDir != null) {
      return mySingleTopLevelDir;
    }
    final Ref<Boolean> result = Ref.create(false);
    doWithTarInputStream(myTarGzFile, new ThrowableConsumer<TarInputStream, IOException>() {
      @Override
      public void consume(TarInputStream tarInputStream) throws IOException {
        TarEntry tarEntry;
        String singleTopLevelDirName = null;
        while ((tarEntry = tarInputStream.getNextEntry()) != null) {
          final String name = tarEntry.getName();
          // Appending the separator guarantees a match, so a name with no '/' such as "README"
          // yields "README" itself instead of an index of -1.
          int ind = (name + PATH_SEPARATOR).indexOf(PATH_SEPARATOR);
          final String topLevelFileName = name.substring(0, ind);
          if (singleTopLevelDirName == null) {
            singleTopLevelDirName = topLevelFileName;
            continue;
          }
          if (!singleTopLevelDirName.equals(topLevelFileName)) {
            // Returning here stops reading the archive at the first differing top-level segment.
            result.set(false);
            return;
          }
        }
        result.set(true);
      }
    });
    mySingleTopLevelDir = result.get();
    return mySingleTopLevelDir;
  }

  private void unTarJavaScriptSources(@NotNull final File sourceRootDir) throws IOException {
    // Computed before the second pass, so on the first call the archive may be read in full twice.
    final boolean singleTopLevelDir = isSingleTopLevelDir();
    doWithTarInputStream(myTarGzFile, new ThrowableConsumer<TarInputStream, IOException>() {
      @Override
      public void consume(TarInputStream tarInputStream) throws IOException {
        TarEntry entry;
        while ((entry = tarInputStream.getNextEntry()) != null) {
          if (entry.isDirectory()) {
            continue;
          }
          String name = entry.getName();
          String refinedName = null;
          if (singleTopLevelDir) {
            int ind = name.indexOf(PATH_SEPARATOR);
            // For "node-v1/lib/fs.js" this yields "lib/fs.js"; a name with no '/' or a leading '/'
            // keeps refinedName null and the entry is skipped.
            if (ind > 0) {
              refinedName = name.substring(ind+1);
            }
          } else {
            refinedName = name;
          }
          if (refinedName != null) {
            boolean extract = refinedName.startsWith("lib/") && refinedName.endsWith(".js");
            if (!extract) {
              extract = refinedName.startsWith("doc/api/") && (refinedName.endsWith(".json") || refinedName.endsWith(".html"));
            }
            if (extract) {
              int lastInd = refinedName.lastIndexOf(PATH_SEPARATOR);
              if (lastInd > 0) {
                final File dir = new File(sourceRootDir, refinedName.substring(0, lastInd));
                final File out = new File(dir, refinedName.substring(lastInd+1));
                // Entries whose canonical target lies outside sourceRootDir, such as
                // "lib/../../x.js", are skipped instead of written.
                if (!isInsideDir(sourceRootDir, out)) {
                  continue;
                }
                if (!dir.isDirectory()) {
                  if (!dir.mkdirs()) {
                    // If the parent directory cannot be created, only this entry is dropped and
                    // extraction continues.
                    continue;
                  }
                }
                final OutputStream outputStream = new FileOutputStream(out);
                try {
                  tarInputStream.copyEntryContents(outputStream);
                }
                finally {
                  outputStream.close();
                }
                // Extracted files are left read-only once their contents are written.
                out.setReadOnly();
              }
            }
          }
        }
      }
    });


  }

  /**
   * Compares canonical paths, so ".." segments and links are resolved first; the trailing
   * separator keeps "/a/src2/x" from matching base "/a/src", and the base directory itself never
   * counts as inside.
   */
  private static boolean isInsideDir(@NotNull File baseDir, @NotNull File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }

  /**
   * Layers the streams as file, buffer, gzip, then tar, and closes the outer tar stream in finally
   * whether or not the consumer throws.
   */
  private static <E extends Throwable> void doWithTarInputStream(@NotNull File tarGzFile,
                                                                 @NotNull ThrowableConsumer<TarInputStream, E> consumer)
    throws E, IOException {
    TarInputStream tarInputStream = new TarInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(tarGzFile))));
    try {
      consumer.consume(tarInputStream);
    }
    finally {
      tarInputStream.close();
    }
  }
}
