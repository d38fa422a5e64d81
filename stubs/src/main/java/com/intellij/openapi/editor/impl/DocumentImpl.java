// Stands in for the host IDE's API: a document in memory; its range markers follow its edits.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DocumentImpl extends UserDataHolderBase implements DocumentEx {
  private final StringBuilder myText;
  private final List<Marker> myMarkers = new CopyOnWriteArrayList<>();
  private final List<Consumer<Document>> myListeners = new CopyOnWriteArrayList<>();

  public DocumentImpl(CharSequence text) {
    myText = new StringBuilder(text);
  }

  private final class Marker implements RangeMarker {
    int start;
    int end;
    boolean valid = true;

    Marker(int start, int end) {
      this.start = start;
      this.end = end;
    }

    @Override
    public int getStartOffset() {
      return start;
    }

    @Override
    public int getEndOffset() {
      return end;
    }

    @Override
    public Document getDocument() {
      return DocumentImpl.this;
    }

    @Override
    public boolean isValid() {
      return valid;
    }
  }

  /** Hears each change of the text (editors showing the document). */
  public void addChangeListener(Consumer<Document> listener) {
    myListeners.add(listener);
  }

  @Override
  public synchronized CharSequence getCharsSequence() {
    return myText.toString();
  }

  @Override
  public synchronized int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  @Override
  public synchronized int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = myText.indexOf("\n", offset) + 1;
    }
    return offset;
  }

  @Override
  public void setText(CharSequence text) {
    replaceString(0, getTextLength(), text);
  }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence text) {
    synchronized (this) {
      myText.replace(startOffset, endOffset, text.toString());
      int delta = text.length() - (endOffset - startOffset);
      for (Marker marker : myMarkers) {
        if (marker.start >= endOffset && marker.start > startOffset) {
          marker.start += delta;
          marker.end += delta;
        }
        else if (marker.start <= startOffset && endOffset <= marker.end) {
          marker.end += delta;
        }
        else if (marker.end > startOffset) {
          // an edit that cuts across the range's bounds leaves nothing it stood for
          marker.valid = false;
        }
      }
    }
    myListeners.forEach(listener -> listener.accept(this));
  }

  @Override
  public synchronized RangeMarker createRangeMarker(int startOffset, int endOffset) {
    Marker marker = new Marker(startOffset, endOffset);
    myMarkers.add(marker);
    return marker;
  }
}
