// Stands in for the host IDE's API: a value as a run target sees it (here always known at once, as on this machine).
package com.intellij.execution.target.value;

import java.util.function.Function;

public final class TargetValue<T> {
  private final T myValue;

  private TargetValue(T value) {
    myValue = value;
  }

  public static <T> TargetValue<T> fixed(T value) {
    return new TargetValue<>(value);
  }

  public static <T, R> TargetValue<R> map(TargetValue<T> value, Function<? super T, ? extends R> mapper) {
    return new TargetValue<>(mapper.apply(value.myValue));
  }

  public T getTargetValue() {
    return myValue;
  }
}
