// Stands in for the host IDE's API: a hash map.
package com.intellij.util.containers.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
