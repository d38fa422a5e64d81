// Stands in for the host IDE's API: a shortcut of an action.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
}
