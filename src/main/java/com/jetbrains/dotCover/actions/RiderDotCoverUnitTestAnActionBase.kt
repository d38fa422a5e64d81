/*
 * Base for the coverage actions outside the tool window. Without dotCover it hides and disables
 * the action and skips the parent's update; otherwise the parent decides the presentation.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.unitTesting.actions.RiderUnitTestAnActionBase

abstract class RiderDotCoverUnitTestAnActionBase(reSharperId: String) : RiderUnitTestAnActionBase(reSharperId) {
    override fun update(e: AnActionEvent) {
        if (!RiderDotCoverService.isAvailable()) {
            with(e.presentation) {
                isEnabledAndVisible = false
            }
            return

        }
        super.update(e)
    }
}
