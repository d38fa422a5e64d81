// Stands in for the host IDE's API: a node executable on this machine; its version comes from `node --version`.
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class NodeJsLocalInterpreter implements NodeJsInterpreter {
  private final String myPath;
  private volatile SemVer myVersion;

  public NodeJsLocalInterpreter(String path) {
    myPath = path;
  }

  /** The interpreter as a local one that can run; an ExecutionException tells why it can't. */
  public static NodeJsLocalInterpreter castAndValidate(NodeJsInterpreter interpreter) throws com.intellij.execution.ExecutionException {
    if (!(interpreter instanceof NodeJsLocalInterpreter local)) {
      throw new com.intellij.execution.ExecutionException(interpreter == null ? "No Node.js interpreter is configured" : interpreter + " is not a local interpreter");
    }
    if (!local.isValid()) {
      throw new com.intellij.execution.ExecutionException("Node.js interpreter not found: " + local);
    }
    return local;
  }

  public String getInterpreterSystemDependentPath() {
    return myPath;
  }

  public boolean isValid() {
    return new File(myPath).isFile();
  }

  public boolean isElectron() {
    return false;
  }

  /** Hands the version to the consumer, asking the interpreter on a pooled thread when it is not known yet. */
  public void provideCachedVersionOrFetch(com.intellij.util.Consumer<SemVer> consumer) {
    if (myVersion != null) {
      consumer.consume(myVersion);
      return;
    }
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> consumer.consume(getVersionSync()));
  }

  @Override
  public String toString() {
    return myPath;
  }

  @Override
  public String getPresentableName() {
    return myPath;
  }

  @Override
  public SemVer getVersionSync() {
    if (myVersion == null) {
      try {
        Process process = new ProcessBuilder(myPath, "--version").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) {
          myVersion = SemVer.parseFromText(output);
        }
      }
      catch (IOException e) {
        return null;
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return myVersion;
  }
}
