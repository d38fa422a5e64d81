// Stands in for the host IDE's API: a function.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
