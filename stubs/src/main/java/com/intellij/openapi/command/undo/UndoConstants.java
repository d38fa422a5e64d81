// Stands in for the host IDE's API: marks of what undo does not record.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.util.Key;

public interface UndoConstants {
  Key<Boolean> DONT_RECORD_UNDO = Key.create("DONT_RECORD_UNDO");
}
