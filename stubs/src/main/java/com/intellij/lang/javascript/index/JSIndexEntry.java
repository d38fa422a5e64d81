// Stands in for the host IDE's API: the indexed declarations of one file.
package com.intellij.lang.javascript.index;

import java.util.List;

public class JSIndexEntry {
  private final List<JSNamedElementProxy> mySymbols;

  JSIndexEntry(List<JSNamedElementProxy> symbols) {
    mySymbols = symbols;
  }

  /** Hands the processor the declarations of the name it requires (all when it requires none), until it answers false. */
  public void processSymbols(JavaScriptSymbolProcessor processor, JavaScriptIndex index) {
    String name = processor.getRequiredName();
    for (JSNamedElementProxy symbol : mySymbols) {
      if ((name == null || name.equals(symbol.getName())) && !processor.processSymbol(symbol)) {
        return;
      }
    }
  }
}
