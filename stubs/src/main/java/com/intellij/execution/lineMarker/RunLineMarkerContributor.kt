// Stands in for the host IDE's API: gutter run markers for elements.
package com.intellij.execution.lineMarker

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class RunLineMarkerContributor {
  abstract fun getInfo(element: PsiElement): Info?

  class Info(val icon: Icon?, val actions: Array<AnAction>, val tooltipProvider: ((PsiElement) -> String)?)
}
