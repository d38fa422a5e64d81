// Stands in for the .NET IDE's API: actions that have the .NET backend carry out one of its unit-test actions on the tests of the current context.
package com.jetbrains.rider.unitTesting.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rider.model.RdUnitTestActionInvocation
import com.jetbrains.rider.projectView.solution

/** Takes its context from the editor. */
abstract class RiderUnitTestAnActionBase(private val reSharperId: String) : AnAction() {
    protected open val place = "editor"

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project?.solution?.unitTestContext?.value?.isNotEmpty() == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        val solution = e.project!!.solution
        solution.unitTestActionInvoked.fire(RdUnitTestActionInvocation(reSharperId, place, solution.unitTestContext.value))
    }
}

/** Takes its context from the unit tests tool window. */
abstract class RiderUnitTestTwActionBase(reSharperId: String) : RiderUnitTestAnActionBase(reSharperId) {
    override val place = "unit tests tool window"
}
