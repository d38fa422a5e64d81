/*
 * Caches the nodeunit structure of a JS file through CachedValuesManager, so the structure is
 * rebuilt only when it is requested after its dependency has changed. The single shared key stores
 * the cached value on each file separately, and each rebuild logs how long it took.
 */
package com.jetbrains.nodejs.nodeunit.structure;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;

public class NodeunitNavigationUtils {
  private static final Logger LOG = Logger.getInstance(NodeunitNavigationUtils.class);
  private static final Key<CachedValue<NodeunitFileStructure>> TEST_FILE_STRUCTURE_REGISTRY_KEY = Key.create(NodeunitFileStructure.class.getName());

  @NotNull
  public static NodeunitFileStructure fetchNodeunitFileStructureByJsFile(@NotNull final JSFile jsFile) {
    CachedValueProvider<NodeunitFileStructure> cachedValueProvider = new CachedValueProvider<NodeunitFileStructure>() {
      @Override
      public Result<NodeunitFileStructure> compute() {
        long startTimeNano = System.nanoTime();
        NodeunitFileStructureBuilder builder = NodeunitFileStructureBuilder.getInstance();
        NodeunitFileStructure testFileStructure = builder.build(jsFile);
        long endTimeNano = System.nanoTime();

        // The elapsed nanoseconds are divided by 1,000,000 to give milliseconds, so 2,500,000 ns
        // is logged as 2.50 ms.
        String message = String.format("Nodeunit: Creating file structure for %s takes %.2f ms", jsFile.getName(), ((double) (endTimeNano - startTimeNano)) / 1000000);
        LOG.info(message);

        // Declaring jsFile as the dependency makes the cached structure invalid once that file
        // changes.
        return Result.create(testFileStructure, jsFile);
      }
    };

    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(jsFile.getProject());
    // The final false is the trackValue argument, so the returned structure is not itself tracked
    // as a dependency.
    NodeunitFileStructure cachedValue = cachedValuesManager.getCachedValue(jsFile, TEST_FILE_STRUCTURE_REGISTRY_KEY, cachedValueProvider, false);
    return cachedValue;
  }
}
