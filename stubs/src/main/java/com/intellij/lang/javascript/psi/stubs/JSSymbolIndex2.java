// Stands in for the host IDE's API: the index of JavaScript symbols by name.
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StubIndexKey;

public final class JSSymbolIndex2 {
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.symbol.index2");

  private JSSymbolIndex2() {
  }
}
