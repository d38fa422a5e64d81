/*
 * Tool-window counterpart of the same guard. Without dotCover the action is hidden and disabled,
 * and only otherwise does the parent update its presentation.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.unitTesting.actions.RiderUnitTestTwActionBase

abstract class RiderDotCoverUnitTestTwActionBase(reSharperId: String) : RiderUnitTestTwActionBase(reSharperId) {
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
