// Stands in for the host IDE's API: character array helpers.
package com.intellij.util.text;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /** Copies the text into the buffer at the offset. */
  public static void getChars(CharSequence text, char[] buffer, int offset) {
    text.toString().getChars(0, text.length(), buffer, offset);
  }

  /** Whether the text between the offsets is the given text. */
  public static boolean regionMatches(CharSequence buffer, int start, int end, CharSequence text) {
    // The whole region must match in this stub; the host's only checks the text at the start.
    return buffer.subSequence(start, end).toString().contentEquals(text);
  }
}
