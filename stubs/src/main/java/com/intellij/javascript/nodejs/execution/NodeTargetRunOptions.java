// Stands in for the host IDE's API: options of a Node.js run on its target.
package com.intellij.javascript.nodejs.execution;

public class NodeTargetRunOptions {
}
