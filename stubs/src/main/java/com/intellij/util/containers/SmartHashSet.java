// Stands in for the host IDE's API: a hash set.
package com.intellij.util.containers;

import java.util.HashSet;

public class SmartHashSet<E> extends HashSet<E> {
}
