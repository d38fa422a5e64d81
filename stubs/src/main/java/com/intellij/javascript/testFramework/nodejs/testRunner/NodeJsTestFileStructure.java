// Stands in for the host IDE's API: the suites and tests of a file of node's test runner. Plain: no syntax tree is read here, so no suite or test is found in it.
package com.intellij.javascript.testFramework.nodejs.testRunner;

import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.javascript.testFramework.JsTestSelector;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.TextRange;

public class NodeJsTestFileStructure {
  private final JSFile myJsFile;

  public NodeJsTestFileStructure(JSFile jsFile) {
    myJsFile = jsFile;
  }

  public JSFile getJsFile() {
    return myJsFile;
  }

  public boolean isTypeScript() {
    return myJsFile.getFileType() == TypeScriptFileType.INSTANCE;
  }

  public JsTestElementPath findTestElementPath(TextRange textRange) {
    return null;
  }

  public JsTestElementPath findElement(JsTestSelector selector) {
    return null;
  }
}
