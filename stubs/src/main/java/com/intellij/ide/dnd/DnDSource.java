// Stands in for the host IDE's API: a component items are dragged from (dragging is the host's; not rebuilt here).
package com.intellij.ide.dnd;

public interface DnDSource {
}
