// Stands in for the host IDE's API: a component items are dropped onto (dragging is the host's; not rebuilt here).
package com.intellij.ide.dnd;

public interface DnDTarget {
}
