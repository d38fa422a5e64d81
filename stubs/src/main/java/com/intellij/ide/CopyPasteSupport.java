// Stands in for the host IDE's API: the cut, copy and paste of a component.
package com.intellij.ide;

public interface CopyPasteSupport {
  CutProvider getCutProvider();

  CopyProvider getCopyProvider();

  PasteProvider getPasteProvider();
}
