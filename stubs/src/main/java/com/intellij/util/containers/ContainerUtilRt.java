// Stands in for the host IDE's API: collection helpers.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Arrays;

public final class ContainerUtilRt {
  private ContainerUtilRt() {
  }

  @SafeVarargs
  public static <T> ArrayList<T> newArrayList(T... elements) {
    return new ArrayList<>(Arrays.asList(elements));
  }
}
