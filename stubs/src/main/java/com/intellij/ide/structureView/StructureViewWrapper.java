// Stands in for the host IDE's API: the structure view of a file, as a component.
package com.intellij.ide.structureView;

import javax.swing.JComponent;

public interface StructureViewWrapper {
  JComponent getComponent();
}
