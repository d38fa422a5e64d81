// Stands in for the host IDE's API: the project's index of JavaScript declarations, holding those added to it (a test adds what the host would index).
package com.intellij.lang.javascript.index;

import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaScriptIndex {
  private final List<JSNamedElementProxy> mySymbols = new CopyOnWriteArrayList<>();

  public static JavaScriptIndex getInstance(Project project) {
    return project.getService(JavaScriptIndex.class);
  }

  public void addSymbol(JSNamedElementProxy symbol) {
    mySymbols.add(symbol);
  }

  public NavigationItem[] getSymbolsByName(String name, boolean onlyDefinitions) {
    return mySymbols.stream().filter(symbol -> symbol.getName().equals(name)).toArray(NavigationItem[]::new);
  }

  public JSIndexEntry getEntryForFile(PsiFile file) {
    return new JSIndexEntry(mySymbols.stream().filter(symbol -> symbol.getContainingFile() == file).toList());
  }
}
