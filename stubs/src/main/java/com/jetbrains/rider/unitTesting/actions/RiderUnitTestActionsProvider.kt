// Stands in for the .NET IDE's API: gives the unit tests tool window and the editor further run actions (extension point com.intellij.rider.unitTestActionsProvider).
package com.jetbrains.rider.unitTesting.actions

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent

interface RiderUnitTestActionsProvider {
    fun getRunContextAction(inToolWindow: Boolean, component: JComponent?): AnAction?

    fun getRunCurrentSessionAction(inToolWindow: Boolean, component: JComponent?): AnAction?

    fun getRunSolutionAction(inToolWindow: Boolean, component: JComponent?): AnAction?
}
