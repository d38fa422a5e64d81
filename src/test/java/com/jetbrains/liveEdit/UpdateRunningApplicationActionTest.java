/*
 * Runs the host from the command line three times in the same folder to check the Update Running
 * Application action. page.json describes a browser whose Debugger.enable answer announces app.js
 * as script 7, and --saved marks app.js as changed. Listing actions alone sends no new source.
 * Running the action sends the saved text. Without a browser there is no session, so the action is
 * refused.
 */
package com.jetbrains.liveEdit;

import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Update Application action sends the changes kept while the page's session updates on the action only. */
class UpdateRunningApplicationActionTest {
  @Test
  void actionSendsTheSavedScriptAndIsOfferedOnlyWithASession(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("app.js"), "let version = 2;\n");
    Files.writeString(folder.resolve("page.json"), """
      {"url": "http://localhost:8080/index.html",
       "answers": {"Debugger.enable": {"events": [{"method": "Debugger.scriptParsed", "params": {"scriptId": "7", "url": "http://localhost:8080/app.js"}}]}}}""");
    // The message expected on the wire: script id 7 from the scriptParsed event and the file's
    // text, with its newline escaped as JSON.
    String setSource = "\"method\":\"Debugger.setScriptSource\",\"params\":{\"scriptId\":\"7\",\"scriptSource\":\"let version = 2;\\n\"}";

    String kept = FakeNpmRegistry.run(folder, "--browser", folder.resolve("page.json").toString(), "--saved", "app.js", "list");
    // The first output line is the exit code; 0 here, with no setScriptSource, shows that keeping
    // the change does not send it.
    assertTrue(kept.startsWith("0\n"), kept);
    assertFalse(kept.contains("Debugger.setScriptSource"), kept);

    String updated = FakeNpmRegistry.run(folder, "--browser", folder.resolve("page.json").toString(), "--saved", "app.js",
                                         "action", "UpdateRunningApplication");
    assertTrue(updated.startsWith("0\n"), updated);
    assertTrue(updated.contains(setSource), updated);

    // No --browser option, so no debug session exists and the run must end with exit code 1.
    String withoutSession = FakeNpmRegistry.run(folder, "action", "UpdateRunningApplication");
    assertTrue(withoutSession.startsWith("1\n"), withoutSession);
    assertTrue(withoutSession.contains("action UpdateRunningApplication is not offered here"), withoutSession);
  }
}
