// Stands in for the host IDE's API: the source map of a generated script.
package com.jetbrains.javascript.debugger.sourcemap;

public interface SourceMap {
}
