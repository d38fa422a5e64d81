/*
 * Maps each file type to the location filter registered for it, so callers can ask one filter
 * whether a given file is accepted. The map is built once, when the class is loaded, from every
 * extension of the extension point, using each filter's own file type as key. Lookups afterwards
 * only read that map, so extensions added later are not seen.
 */
package com.jetbrains.nodejs.run;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeJSRunConfigurationLocationFilter {
  private static final ExtensionPointName<NodeJSRunConfigurationLocationFilter> EP_NAME =
    ExtensionPointName.create("NodeJS.runConfigurationLocationFilter");

  private static final Map<FileType, NodeJSRunConfigurationLocationFilter> FILTER_BY_FILE_TYPE;

  static {
    final ImmutableMap.Builder<FileType, NodeJSRunConfigurationLocationFilter> builder = ImmutableMap.builder();
    for (NodeJSRunConfigurationLocationFilter consumer : EP_NAME.getExtensions()) {
      final NodeJSRunConfigurationLocationFilter fileTypeConsumer = ObjectUtils.tryCast(consumer, NodeJSRunConfigurationLocationFilter.class);
      if (fileTypeConsumer != null) {
        // The Guava builder fails at build time on duplicate keys, so two filters reporting the
        // same file type stop this initializer.
        builder.put(fileTypeConsumer.getFileType(), fileTypeConsumer);
      }
    }
    FILTER_BY_FILE_TYPE = builder.build();
  }

  public abstract boolean accept(@NotNull PsiFile file);

  @NotNull
  public abstract FileType getFileType();

  @Nullable
  public static NodeJSRunConfigurationLocationFilter findByFileType(@NotNull FileType fileType) {
    // Returns null when no filter was registered for the type.
    return FILTER_BY_FILE_TYPE.get(fileType);
  }
}
