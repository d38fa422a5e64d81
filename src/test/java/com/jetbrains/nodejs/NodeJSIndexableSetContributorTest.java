/*
 * Checks that the first registered indexed-roots contributor hands the bundled NodeJSSymbols.js to
 * the index, and that the file holds the fs.readFile definition.
 */
package com.jetbrains.nodejs;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.IndexableSetContributor;
import host.PluginDescriptor;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bundled core-module symbols are handed to the index. */
class NodeJSIndexableSetContributorTest {
  @Test
  void bundledSymbolsAreIndexed() throws Exception {
    List<IndexableSetContributor> contributors = PluginDescriptor.getInstance().getExtensions("com.intellij.indexedRootsProvider");
    // Takes the first contributor of the extension point and the first of its extra roots, so it
    // relies on this plugin's contributor coming first.
    VirtualFile file = contributors.get(0).getAdditionalRootsToIndex().iterator().next();
    assertEquals("NodeJSSymbols.js", file.getName());
    // The file's bytes are decoded as UTF-8 before searching for the definition.
    assertTrue(new String(file.contentsToByteArray(), StandardCharsets.UTF_8).contains("fs.readFile = function("));
  }
}
