/*
 * Supplies the coverage variants of the unit-test run actions (current context, current session,
 * whole solution). Every method returns null when dotCover is not available. Outside the tool
 * window, each method returns the globally registered action, looked up by its class's simple
 * name. Inside the tool window, it registers an empty action under that id on the given component.
 * That action is bound to the shortcuts of both the action and its tool-window counterpart.
 */
package com.jetbrains.dotCover.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.keymap.KeymapUtil
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.unitTesting.actions.RiderUnitTestActionsProvider
import javax.swing.JComponent

class RiderDotCoverUnitTestActionsProvider : RiderUnitTestActionsProvider {
    // Registers the action on the component with both its own and its tool-window twin's shortcuts
    private fun registerActionWithShortcuts(id: String, component: JComponent): AnAction {
        val anActionFullId = id
        // Example: RiderUnitTestCoverSolutionAction becomes RiderUnitTestCoverSolutionTwAction.
        // Every occurrence of "Action" in the id is swapped.
        val twActionFullId = anActionFullId.replace("Action", "TwAction")

        val anActionShortcuts = KeymapUtil.getActiveKeymapShortcuts(anActionFullId)
        val twActionShortcuts = KeymapUtil.getActiveKeymapShortcuts(twActionFullId)

        val twActionShortcutsSet = twActionShortcuts.shortcuts
        val anActionShortcutsSet = anActionShortcuts.shortcuts

        // The merged array puts the tool-window shortcuts first, then the action's own.
        return EmptyAction.registerWithShortcutSet(anActionFullId, CustomShortcutSet(*(twActionShortcutsSet+anActionShortcutsSet)), component)
    }

    override fun getRunContextAction(inToolWindow: Boolean, component: JComponent?): AnAction? {
        if (!RiderDotCoverService.isAvailable()) return null
        return if (inToolWindow) {
            // When inToolWindow is true a component is required, and a null one throws here.
            val componentIv = component!!
            registerActionWithShortcuts(RiderUnitTestCoverContextAction::class.simpleName!!, componentIv)
        }
        else ActionManager.getInstance().getAction(RiderUnitTestCoverContextAction::class.simpleName!!)!!
    }

    override fun getRunCurrentSessionAction(inToolWindow: Boolean, component: JComponent?): AnAction? {
        if (!RiderDotCoverService.isAvailable()) return null
        return if (inToolWindow) {
            val componentIv = component!!
            registerActionWithShortcuts(RiderUnitTestCoverCurrentSessionAction::class.simpleName!!, componentIv)
        }
        else ActionManager.getInstance().getAction(RiderUnitTestCoverCurrentSessionAction::class.simpleName!!)!!
    }
    override fun getRunSolutionAction(inToolWindow: Boolean, component: JComponent?): AnAction? {
        if (!RiderDotCoverService.isAvailable()) return null
        return if (inToolWindow) {
            val componentIv = component!!
            registerActionWithShortcuts(RiderUnitTestCoverSolutionAction::class.simpleName!!, componentIv)
        }
        else ActionManager.getInstance().getAction(RiderUnitTestCoverSolutionAction::class.simpleName!!)!!
    }
}
