// Stands in for the host IDE's API: a function of two arguments.
package com.intellij.util;

public interface PairFunction<A, B, R> {
  R fun(A a, B b);
}
