// Stands in for the host IDE's API: the text of a file as an editor edits it.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  default String getText() {
    return getCharsSequence().toString();
  }

  CharSequence getCharsSequence();

  default int getTextLength() {
    return getCharsSequence().length();
  }

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  void setText(CharSequence text);

  void replaceString(int startOffset, int endOffset, CharSequence text);

  RangeMarker createRangeMarker(int startOffset, int endOffset);
}
