package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramElementManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiFile;

/**
 * The modules diagram starts on the JavaScript file a user is in; a module is titled by its name and lists its
 * exported symbols.
 */
public class JsModulesUmlElementManager implements DiagramElementManager<JSFile> {
  @Override
  public JSFile findInDataContext(DataContext context) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(context);
    // A file that is not JavaScript, or no file at all, gives null, so no diagram starts there.
    return file instanceof JSFile ? (JSFile)file : null;
  }

  @Override
  public String getElementTitle(JSFile element) {
    return JsModuleUmlUtil.getModuleName(element);
  }

  @Override
  public Object[] getNodeItems(JSFile parent) {
    // The symbols come back sorted by name.
    return JsModuleUmlUtil.getExportedSymbols(parent);
  }
}
