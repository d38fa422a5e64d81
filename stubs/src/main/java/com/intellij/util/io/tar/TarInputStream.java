// Stands in for the host IDE's API: reads the entries of a tar stream (ustar, GNU long names, pax paths).
package com.intellij.util.io.tar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TarInputStream extends FilterInputStream {
  private static final int BLOCK = 512;
  private long myRemaining;
  private long myPadding;

  public TarInputStream(InputStream in) {
    super(in);
  }

  public TarEntry getNextEntry() throws IOException {
    String longName = null;
    while (true) {
      skipFully(myRemaining + myPadding);
      myRemaining = myPadding = 0;
      byte[] header = in.readNBytes(BLOCK);
      if (header.length < BLOCK || isZero(header)) {
        return null;
      }
      long size = Long.parseLong(field(header, 124, 12).trim().isEmpty() ? "0" : field(header, 124, 12).trim(), 8);
      char type = (char)header[156];
      String name = field(header, 0, 100);
      if ("ustar".equals(field(header, 257, 5)) && !field(header, 345, 155).isEmpty()) {
        name = field(header, 345, 155) + "/" + name;
      }
      if (type == 'L' || type == 'x' || type == 'g') {
        String data = new String(readData(size), StandardCharsets.UTF_8);
        if (type == 'L') {
          longName = data.replace("\0", "");
        }
        else if (type == 'x') {
          for (String record : data.split("\n")) {
            int eq = record.indexOf(" path=");
            if (eq >= 0) {
              longName = record.substring(eq + " path=".length());
            }
          }
        }
        continue;
      }
      myRemaining = size;
      myPadding = (BLOCK - size % BLOCK) % BLOCK;
      String entryName = longName != null ? longName : name;
      return new TarEntry(entryName, type == '5' || entryName.endsWith("/"), size);
    }
  }

  public void copyEntryContents(OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    while (myRemaining > 0) {
      int read = in.read(buffer, 0, (int)Math.min(buffer.length, myRemaining));
      if (read < 0) {
        throw new IOException("Unexpected end of tar archive");
      }
      out.write(buffer, 0, read);
      myRemaining -= read;
    }
  }

  private byte[] readData(long size) throws IOException {
    byte[] data = in.readNBytes((int)size);
    skipFully((BLOCK - size % BLOCK) % BLOCK);
    return data;
  }

  private void skipFully(long n) throws IOException {
    while (n > 0) {
      long skipped = in.skip(n);
      if (skipped <= 0) {
        if (in.read() < 0) {
          return;
        }
        skipped = 1;
      }
      n -= skipped;
    }
  }

  private static boolean isZero(byte[] block) {
    for (byte b : block) {
      if (b != 0) {
        return false;
      }
    }
    return true;
  }

  private static String field(byte[] header, int offset, int length) {
    int end = offset;
    while (end < offset + length && header[end] != 0) {
      end++;
    }
    return new String(header, offset, end - offset, StandardCharsets.UTF_8);
  }
}
