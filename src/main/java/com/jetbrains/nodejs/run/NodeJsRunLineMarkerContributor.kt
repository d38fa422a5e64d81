/*
 * Decides whether a whole file gets a run marker in the gutter. getInfo asks isAvailable, which
 * accepts only a file element that is a scratch file accepted by
 * NodeRunConfigurationLocationFilter, and never a language whose id starts with "MongoJS". An
 * accepted file gets a run icon, every executor action and a tooltip naming the file.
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

  /**
   * Returns null when isAvailable rejects the element, so no marker is shown; otherwise every
   * registered executor action goes into the marker's menu.
   */
  override fun getInfo(element: PsiElement): Info? {
    return if (isAvailable(element)) {
      Info(AllIcons.RunConfigurations.TestState.Run,
           ExecutorAction.getActionList().toTypedArray(),
           RUN_FILE_TOOLTIP_PROVIDER)
    }
    else null
  }

  private companion object {

    /**
     * Builds the tooltip text from the name of the file that contains the element.
     */
    val RUN_FILE_TOOLTIP_PROVIDER: (PsiElement) -> String = { element ->
      NodeJSBundle.message("rc.nodejs.line.marker.run", element.containingFile.name)
    }

    fun isAvailable(element: PsiElement): Boolean {
      // Any element that is not a PsiFile is rejected, so the marker sits on the file element
      // rather than on a statement inside it.
      val file = element as? PsiFile ?: return false
      if (file.getLanguage().getID().startsWith("MongoJS")) {
        return false
      }
      // A file with no backing virtual file cannot be checked as a scratch file, so it is
      // rejected.
      val virtualFile = PsiUtilCore.getVirtualFile(file) ?: return false
      if (ScratchUtil.isScratch(virtualFile) && NodeRunConfigurationLocationFilter.isAccepted(virtualFile, file.getProject())) {
        return true
      }
      return false
    }
  }
}
