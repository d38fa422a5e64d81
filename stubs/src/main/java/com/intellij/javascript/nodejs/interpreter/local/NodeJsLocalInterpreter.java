// Stands in for the host IDE's API: a node interpreter on this machine; its version comes from `node -v`.
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.Consumer;
import com.intellij.util.text.SemVer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class NodeJsLocalInterpreter {
  private final String myPath;
  private volatile SemVer myVersion;

  public NodeJsLocalInterpreter(String path) {
    myPath = path;
  }

  public void provideCachedVersionOrFetch(Consumer<SemVer> consumer) {
    if (myVersion != null) {
      consumer.consume(myVersion);
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Process process = new ProcessBuilder(myPath, "-v").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        myVersion = process.waitFor() == 0 ? SemVer.parseFromText(output) : null;
      }
      catch (IOException | InterruptedException e) {
        myVersion = null;
      }
      consumer.consume(myVersion);
    });
  }

  @Override
  public String toString() {
    return myPath;
  }
}
