// Stands in for the host IDE's API: a range of offsets in a text.
package com.intellij.openapi.util;

public class TextRange implements Segment {
  private final int myStartOffset;
  private final int myEndOffset;

  /**
   * No check that 0 <= start <= end, unlike the host's TextRange, whose constructor asserts it.
   */
  public TextRange(int startOffset, int endOffset) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static TextRange from(int offset, int length) {
    return new TextRange(offset, offset + length);
  }

  @Override
  public int getStartOffset() {
    return myStartOffset;
  }

  @Override
  public int getEndOffset() {
    return myEndOffset;
  }

  public int getLength() {
    return myEndOffset - myStartOffset;
  }

  public String substring(String text) {
    return text.substring(myStartOffset, myEndOffset);
  }

  public String replace(String text, String replacement) {
    return text.substring(0, myStartOffset) + replacement + text.substring(myEndOffset);
  }

  public boolean contains(int offset) {
    return myStartOffset <= offset && offset < myEndOffset;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange range && range.myStartOffset == myStartOffset && range.myEndOffset == myEndOffset;
  }

  @Override
  public int hashCode() {
    return 31 * myStartOffset + myEndOffset;
  }

  @Override
  public String toString() {
    return "(" + myStartOffset + "," + myEndOffset + ")";
  }
}
