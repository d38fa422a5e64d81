/*
 * Shows one JavaScript file as a diagram node with a Node.js module icon and an HTML tooltip.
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
    // Wraps the module name from JsModuleUmlUtil in bold HTML tags for the tooltip.
    return "<html><b>" + JsModuleUmlUtil.getModuleName(getElement()) + "</b></html>";
  }

  @Override
  public Icon getIcon() {
    return NodeJSIcons.Node_module;
  }
}
