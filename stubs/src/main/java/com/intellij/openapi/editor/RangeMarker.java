// Stands in for the host IDE's API: a range of a document that moves with the edits around it.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;

public interface RangeMarker extends Segment {
  Document getDocument();

  boolean isValid();
}
