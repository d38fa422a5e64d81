// Stands in for the host IDE's API: a suite or test of a test file: the suites it is in, its name (none for a suite) and its element.
package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.util.JSTestNamePattern;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class JsTestElementPath {
  private final List<String> mySuiteNames;
  private final String myTestName;
  private final PsiElement myTestElement;

  public JsTestElementPath(List<String> suiteNames, String testName, PsiElement testElement) {
    mySuiteNames = suiteNames;
    myTestName = testName;
    myTestElement = testElement;
  }

  public List<String> getSuiteNames() {
    return mySuiteNames;
  }

  public String getTestName() {
    return myTestName;
  }

  public PsiElement getTestElement() {
    return myTestElement;
  }

  /** The literal names from the outermost suite down. */
  public List<JSTestNamePattern> getTestTreePathPatterns() {
    List<String> names = new ArrayList<>(mySuiteNames);
    if (myTestName != null) {
      names.add(myTestName);
    }
    return JSTestNamePattern.toLiteralList(names);
  }
}
