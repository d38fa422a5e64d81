/*
 * Fetches the core module sources through a shell wrapper that runs a bundled script in place of
 * an old node. It then checks the written files: readFileSync is in fs.js without the module
 * wrapper, nested paths are kept, and underscore names are left out.
 */
package com.jetbrains.nodejs.library;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core module sources are read from the interpreter over node's old debugger protocol and written out unwrapped. */
class NodeJsCoreSourcesFetchSessionTest {
  @Test
  void coreSourcesFetchedFromInterpreter(@TempDir Path folder) throws Exception {
    // The wrapper passes every argument through "$@" to node running the bundled script, so the
    // session starts it like an interpreter binary.
    Path oldNode = Files.writeString(folder.resolve("old-node"), "#!/bin/sh\nexec node '"
      + Path.of(getClass().getResource("/old-node/legacy-debug-node.js").toURI()) + "' \"$@\"\n");
    // The wrapper must be executable to be started; these POSIX permissions limit the test to file
    // systems that support them.
    Files.setPosixFilePermissions(oldNode, PosixFilePermissions.fromString("rwxr-xr-x"));
    Path out = folder.resolve("sources");

    // The fetch runs synchronously, so the files are in place once it returns.
    new NodeJsCoreSourcesFetchSession(oldNode.toString(), out.toFile()).fetchSourcesSync();

    String fs = Files.readString(out.resolve("fs.js"));
    assertTrue(fs.contains("function readFileSync("), fs);
    assertFalse(fs.startsWith("(function (exports"), "the module wrapper is stripped");
    assertTrue(Files.isRegularFile(out.resolve("internal/util.js")));
    assertFalse(Files.exists(out.resolve("_http_agent.js")), "names starting with _ are left out");
  }
}
