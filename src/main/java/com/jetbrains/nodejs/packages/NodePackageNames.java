/*
 * Holds a list of package names with the time it was generated, and treats it as valid for seven
 * days from that time.
 */
package com.jetbrains.nodejs.packages;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class NodePackageNames {

  private final long myGenerationTimeMillis;
  private final List<String> myNames;

  public NodePackageNames(long generationTimeMillis, @NotNull List<String> names) {
    myGenerationTimeMillis = generationTimeMillis;
    myNames = names;
  }

  public long getGenerationTimeMillis() {
    return myGenerationTimeMillis;
  }

  @NotNull
  public List<String> getNames() {
    return myNames;
  }

  public boolean isValid() {
    return isValid(myGenerationTimeMillis);
  }

  public static boolean isValid(long generationTimeMillis) {
    // Valid while under 604,800,000 ms (7 days) have passed; a timestamp in the future gives a
    // negative difference and counts as valid.
    return System.currentTimeMillis() - generationTimeMillis < TimeUnit.DAYS.toMillis(7L);
  }
}
