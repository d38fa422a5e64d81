// Stands in for the host IDE's API: selects a suite or a test of a test file by its names.
package com.intellij.javascript.testFramework;

import java.util.List;

public record JsTestSelector(List<String> names, boolean suite) {
}
