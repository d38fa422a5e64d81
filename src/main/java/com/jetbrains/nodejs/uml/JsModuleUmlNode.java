/*
 * Represents a JavaScript file as a diagram node. It passes the JSFile and its provider to the
 * base class, shows the module name as the tooltip and always uses the same module icon.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.PsiDiagramNode;
import com.intellij.lang.javascript.psi.JSFile;

import icons.NodeJSIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsModuleUmlNode extends PsiDiagramNode<JSFile> {
  public JsModuleUmlNode(JSFile psiElement, @NotNull DiagramProvider<JSFile> provider) {
    super(psiElement, provider);
  }

  @Nullable
  @Override
  public String getTooltip() {
    // Wraps the name in html and b tags so the tooltip shows it in bold.
    return "<html><b>" + JsModuleUmlUtil.getModuleName(getElement()) + "</b></html>"; 
  }

  @Override
  public Icon getIcon() {
    return NodeJSIcons.Node_file_module;
  }

}
