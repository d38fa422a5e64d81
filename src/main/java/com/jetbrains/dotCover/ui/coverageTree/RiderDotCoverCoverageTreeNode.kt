package com.jetbrains.dotCover.ui.coverageTree

import com.jetbrains.rider.model.IconModel
import javax.swing.tree.DefaultMutableTreeNode

/**
 * A symbol of the coverage tree: its name (empty while its data is still arriving), its icon and the number of statements in it.
 */
class RiderDotCoverCoverageTreeNode(
    val presentableName: String,
    val icon: IconModel?,
    val totalStatements: Long
) : DefaultMutableTreeNode()
