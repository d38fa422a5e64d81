/*
 * Shows a run gutter icon on scratch files that the Node run configuration location filter
 * accepts. getInfo is called per PSI element, but isAvailable accepts only the PsiFile element
 * itself, so each file gets at most one marker. The marker carries every executor action and a
 * tooltip naming the file. As DumbAware it is offered during indexing too.
 */
package com.jetbrains.nodejs.run

import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.javascript.nodejs.execution.NodeRunConfigurationLocationFilter
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.nodejs.NodeJSBundle

internal class NodeJsRunLineMarkerContributor : RunLineMarkerContributor(), DumbAware {
  override fun getInfo(element: PsiElement): Info? {
    if (!isAvailable(element)) return null

    return Info(AllIcons.RunConfigurations.TestState.Run,
                ExecutorAction.getActionList().toTypedArray(),
                RUN_FILE_TOOLTIP_PROVIDER)
  }

  private companion object {
    val RUN_FILE_TOOLTIP_PROVIDER: (PsiElement) -> String = { element ->
      NodeJSBundle.message("rc.nodejs.line.marker.run", element.containingFile.name)
    }

    fun isAvailable(element: PsiElement): Boolean {
      // Checks run from cheapest to costliest: element type, then virtual file presence, then the
      // scratch check, then the location filter.
      val file = element as? PsiFile ?: return false
      val virtualFile = PsiUtilCore.getVirtualFile(file) ?: return false
      if (!ScratchUtil.isScratch(virtualFile)) return false

      return NodeRunConfigurationLocationFilter.isAccepted(virtualFile, file.project)
    }
  }
}
