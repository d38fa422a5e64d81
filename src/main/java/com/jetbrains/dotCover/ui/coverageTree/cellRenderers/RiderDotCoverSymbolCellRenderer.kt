/*
 * Draws each row of the coverage tree. A coverage node shows its icon and name, grayed while the
 * name is still empty or when the node has no statements. Loading placeholders show their own text
 * in gray, and values of any other type draw nothing.
 */
package com.jetbrains.dotCover.ui.coverageTree.cellRenderers

import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.LoadingNode
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.dotCover.ui.coverageTree.RiderDotCoverCoverageTreeNode
import com.jetbrains.rider.icons.IconHost
import com.jetbrains.rider.icons.toIdeaIcon

import javax.swing.JTree

class RiderDotCoverSymbolCellRenderer(private val iconHost: IconHost) : ColoredTreeCellRenderer() {
    override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
        when (value) {
            is RiderDotCoverCoverageTreeNode -> {
                icon = value.icon?.toIdeaIcon(iconHost)
                when {
                    // An empty name stands for a node whose data has not arrived yet, so a fixed
                    // placeholder is shown instead.
                    value.presentableName.isEmpty() -> append("updating...", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    // A node with zero statements keeps its name but is grayed.
                    value.totalStatements == 0L -> append(value.presentableName, SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    else -> append(value.presentableName)
                }
            }
            is LoadingNode -> append(value.toString(), SimpleTextAttributes.GRAY_ATTRIBUTES)
        }
    }
}
