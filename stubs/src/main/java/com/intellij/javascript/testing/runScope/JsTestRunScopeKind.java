// Stands in for the host IDE's API: what a test run runs: all tests, a directory, a file, a suite or a test.
package com.intellij.javascript.testing.runScope;

public enum JsTestRunScopeKind {
  ALL, DIRECTORY, TEST_FILE, SUITE, TEST
}
