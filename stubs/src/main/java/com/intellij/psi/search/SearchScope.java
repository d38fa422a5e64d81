// Stands in for the host IDE's API: a search scope.
package com.intellij.psi.search;

public abstract class SearchScope {
}
