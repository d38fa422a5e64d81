// Stands in for the host IDE: the far end of a remote run (an SSH host, the Docker daemon, Docker Compose), which is not rebuilt:
// it prints what reached it and answers every command with the output that the setting host.remote.output (HOST_REMOTE_OUTPUT) gives.
package host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class RemoteMachine {
  private RemoteMachine() {
  }

  public static void record(String where, String what) {
    System.out.println("[" + where + "] " + what);
  }

  /** A process that has ended at once with exit code 0, having printed the configured output. */
  public static Process answer() {
    return new AnsweredProcess();
  }

  public static class AnsweredProcess extends Process {
    private final InputStream myOutput;

    public AnsweredProcess() {
      // Every command gets this same output and exit code 0, unlike a real remote host.
      String output = System.getProperty("host.remote.output", System.getenv().getOrDefault("HOST_REMOTE_OUTPUT", ""));
      myOutput = new ByteArrayInputStream((output.isEmpty() ? "" : output + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream getOutputStream() {
      return OutputStream.nullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
      return myOutput;
    }

    @Override
    public InputStream getErrorStream() {
      return InputStream.nullInputStream();
    }

    @Override
    public int waitFor() {
      return 0;
    }

    @Override
    public int exitValue() {
      return 0;
    }

    @Override
    public void destroy() {
    }
  }
}
