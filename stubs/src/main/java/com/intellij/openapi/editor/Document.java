// Stands in for the host IDE's API: the document of a file; an in-memory document (see EditorFactory) holds a text, and its
// range markers follow its edits. The document of a file on disk holds no text of its own: its tree is the text (see
// FileDocumentManager).
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Document extends UserDataHolderBase {
  private final VirtualFile myFile;
  private final StringBuilder myText;
  private final List<Marker> myMarkers = new CopyOnWriteArrayList<>();
  private final List<Consumer<Document>> myListeners = new CopyOnWriteArrayList<>();

  public Document(VirtualFile file) {
    myFile = file;
    myText = new StringBuilder();
  }

  protected Document(CharSequence text) {
    myFile = null;
    myText = new StringBuilder(text);
  }

  public VirtualFile getFile() {
    return myFile;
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
      return Document.this;
    }

    @Override
    public boolean isValid() {
      return valid;
    }
  }

  /** Hears each change of the text (the editors that show the document). */
  public void addChangeListener(Consumer<Document> listener) {
    myListeners.add(listener);
  }

  public String getText() {
    return getCharsSequence().toString();
  }

  public synchronized CharSequence getCharsSequence() {
    return myText.toString();
  }

  public int getTextLength() {
    return getCharsSequence().length();
  }

  public synchronized int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  public synchronized int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      // A line past the last gives an offset counted from the start again here, where the host
      // throws.
      offset = myText.indexOf("\n", offset) + 1;
    }
    return offset;
  }

  public synchronized int getLineEndOffset(int line) {
    int end = myText.indexOf("\n", getLineStartOffset(line));
    return end == -1 ? myText.length() : end;
  }

  public synchronized int getLineCount() {
    return getLineNumber(myText.length()) + 1;
  }

  public void insertString(int offset, CharSequence text) {
    replaceString(offset, offset, text);
  }

  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  public void setText(CharSequence text) {
    replaceString(0, getTextLength(), text);
  }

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

  public synchronized RangeMarker createRangeMarker(int startOffset, int endOffset) {
    Marker marker = new Marker(startOffset, endOffset);
    myMarkers.add(marker);
    return marker;
  }
}
