/*
 * Forwards IDE saves to the dotCover model. The component subscribes itself to the action manager
 * only when dotCover is available, with the project as the subscription's parent. After each Save
 * All or Save Document action, it fires the notifier's save signal on the project's service, with
 * no payload.
 */
package com.jetbrains.dotCover

import com.intellij.ide.actions.SaveAllAction
import com.intellij.ide.actions.SaveDocumentAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.components.AbstractProjectComponent
import com.intellij.openapi.project.Project

class RiderDotCoverSaveActionsListener(private val project: Project) : AbstractProjectComponent(project), AnActionListener {
    init {
        if (RiderDotCoverService.isAvailable()) ActionManager.getInstance().addAnActionListener(this, project)
    }
    override fun beforeActionPerformed(action: AnAction?, dataContext: DataContext?, event: AnActionEvent?) {}
    override fun afterActionPerformed(action: AnAction?, dataContext: DataContext?, event: AnActionEvent?) {
        super.afterActionPerformed(action, dataContext, event)
        if (action is SaveAllAction || action is SaveDocumentAction) {
            // This is rechecked because getInstance throws when dotCover is not available.
            if (!RiderDotCoverService.isAvailable()) return
            val dotCoverService = RiderDotCoverService.getInstance(project)
            dotCoverService.ideActionsNotifier.saveActionPerformed.fire(Unit)
        }
    }
}
