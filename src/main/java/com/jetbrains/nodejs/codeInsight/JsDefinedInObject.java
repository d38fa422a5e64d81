/*
 * Tells whether a name is in fixed sets of object member names, choosing the sets by JavaScript
 * dialect. The base set holds names such as prototype and hasOwnProperty, a second adds names such
 * as keys and freeze, and a third adds assign, getOwnPropertySymbols and is. isPredefined decides
 * how many of the three sets to consult.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.lang.javascript.DialectOptionHolder;

import java.util.HashSet;
import java.util.Set;

public class JsDefinedInObject {
  private static final JS JS = new JS();
  private static final JS5 JS5 = new JS5();
  private static final JS6 JS6 = new JS6();

  public static boolean isPredefined(final String refName, final DialectOptionHolder holder) {
    // JSX and any ECMAScript 6 holder check all three sets; a null holder fails this test without
    // isECMA6 being read.
    if (DialectOptionHolder.JSX.equals(holder) || (holder != null && holder.isECMA6)) {
      return JS.contains(refName) || JS5.contains(refName) || JS6.contains(refName);
    } else  if (holder == null || DialectOptionHolder.JS_1_5.equals(holder)) {
      return JS.contains(refName) || JS5.contains(refName);
    }
    // Every other dialect sees only the base names, so "freeze" gives false here.
    return JS.contains(refName);
  }

  private static class JS {
    private final Set<String> mySet = new HashSet<>();
    public JS() {
      mySet.add("prototype");
      mySet.add("constructor");
      mySet.add("length");
      mySet.add("toLocaleString");
      mySet.add("toString");
      mySet.add("toSource");
      mySet.add("watch");
      mySet.add("unwatch");
      mySet.add("hasOwnProperty");
      mySet.add("isPrototypeOf");
      mySet.add("propertyIsEnumerable");
      mySet.add("valueOf");
    }

    public boolean contains(final String s) {
      return mySet.contains(s);
    }
  }

  private static class JS5 {
    private final Set<String> mySet = new HashSet<>();
    public JS5() {
      mySet.add("isExtensible");
      mySet.add("preventExtensions");
      mySet.add("getOwnPropertyDescriptor");
      mySet.add("defineProperty");
      mySet.add("defineProperties");

      mySet.add("keys");
      mySet.add("getOwnPropertyNames");
      mySet.add("create");
      mySet.add("getPrototypeOf");
      mySet.add("seal");
      mySet.add("isSealed");
      mySet.add("freeze");
      mySet.add("isFrozen");
    }

    public boolean contains(final String s) {
      return mySet.contains(s);
    }
  }

  private static class JS6 {
    private final Set<String> mySet = new HashSet<>();
    public JS6() {
      mySet.add("assign");
      mySet.add("getOwnPropertySymbols");
      mySet.add("is");
    }

    public boolean contains(final String s) {
      return mySet.contains(s);
    }
  }
}
