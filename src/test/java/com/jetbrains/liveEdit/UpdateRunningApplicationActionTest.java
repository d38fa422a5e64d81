package com.jetbrains.liveEdit;

import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** L2: the Update Application action sends the changes kept while the page's session updates on the action only. */
class UpdateRunningApplicationActionTest {
  private static String launch(int expectedExitCode, String... arguments) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    assertEquals(expectedExitCode, Launcher.run(List.of(arguments), new PrintStream(buffer, true, StandardCharsets.UTF_8)));
    return buffer.toString(StandardCharsets.UTF_8);
  }

  @Test
  void actionSendsTheSavedScriptAndIsOfferedOnlyWithASession(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("app.js"), "let version = 2;\n");
    Files.writeString(folder.resolve("page.json"), """
      {"url": "http://localhost:8080/index.html",
       "answers": {"Debugger.enable": {"events": [{"method": "Debugger.scriptParsed", "params": {"scriptId": "7", "url": "http://localhost:8080/app.js"}}]}}}""");
    String setSource = "\"method\":\"Debugger.setScriptSource\",\"params\":{\"scriptId\":\"7\",\"scriptSource\":\"let version = 2;\\n\"}";

    String kept = launch(0, "--project", folder.toString(), "--browser", folder.resolve("page.json").toString(), "--saved", "app.js", "list");
    assertFalse(kept.contains("Debugger.setScriptSource"), kept);

    String updated = launch(0, "--project", folder.toString(), "--browser", folder.resolve("page.json").toString(), "--saved", "app.js",
                            "action", "UpdateRunningApplication");
    assertTrue(updated.contains(setSource), updated);

    String withoutSession = launch(1, "--project", folder.toString(), "action", "UpdateRunningApplication");
    assertTrue(withoutSession.contains("action UpdateRunningApplication is not offered here"), withoutSession);
  }
}
