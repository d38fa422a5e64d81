/*
 * Renders one covering test per list row as a panel with two parts. On the left are the icon,
 * namespace, name and session; on the right are the status and any short message. A single panel
 * and its two components are reused for every row, so each call clears and refills them. When the
 * panel is wider than the list allows, it switches from a border layout to a horizontal box.
 */
package com.jetbrains.dotCover.ui.coveringTestsHint

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rider.icons.IconHost
import com.jetbrains.rider.icons.toIdeaIcon
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.unitTesting.toColor

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class RiderDotCoverCoveringTestsListCellRenderer(private val iconHost: IconHost) : ListCellRenderer<RdDotCoverCoveringTest> {
    companion object {
        private val LEFT_GAP = JBUI.scale(0)
        private val RIGHT_GAP = JBUI.scale(2)
    }

    /**
     * Holds the icon, qualified test name and session name; the panel puts it on the left.
     */
    private val myTestInfo = SimpleColoredComponent()
    /**
     * Holds the status name and optional message, tinted by status when the row is not selected.
     */
    private val myTestStatusInfo = SimpleColoredComponent()

    private val myPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder(0, LEFT_GAP, 0, RIGHT_GAP)
        add(myTestInfo, BorderLayout.WEST)
        add(myTestStatusInfo, BorderLayout.EAST)
    }

    override fun getListCellRendererComponent(list: JList<out RdDotCoverCoveringTest>, value: RdDotCoverCoveringTest, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        myTestInfo.apply {
            clear()
            icon = value.icon?.toIdeaIcon(iconHost)
            // A selected row draws the whole name in one style. Otherwise the namespace and
            // session are grayed so the short name stands out.
            if (isSelected) {
                append("${value.namespace}.${value.shortPresentation}  [${value.sessionName}]")
            } else {
                append("${value.namespace}.", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                append(value.shortPresentation)
                append("  [${value.sessionName}]", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
        }
        myTestStatusInfo.apply {
            clear()
            append("  ${value.status.name}")
            // The colon and message are added only when the message is non-null and non-empty.
            if (!value.shortMessage.isNullOrEmpty()) {
                myTestStatusInfo.append(": ${value.shortMessage}")
            }
        }

        if (isSelected) {
            myPanel.background = UIUtil.getListSelectionBackground()
            myTestInfo.foreground = UIUtil.getListSelectionForeground()
            myTestStatusInfo.foreground = UIUtil.getListSelectionForeground()
        } else {
            myPanel.background = UIUtil.getListBackground()
            myTestInfo.foreground = UIUtil.getListForeground()
            // In an unselected row the status text takes its colour from the test's status.
            myTestStatusInfo.foreground = value.status.toColor()
        }

        myPanel.apply {
            // Lay the parts out in a row when they don't fit side by side in the list
            val useBoxLayout = preferredSize.width > list.maximumSize.width

            // The panel is rebuilt only when the needed layout differs from the current one. A
            // swap removes both children and re-adds them with constraints that fit the new
            // layout.
            if (useBoxLayout != (layout is BoxLayout)) {
                removeAll()
                if (useBoxLayout) {
                    layout = BoxLayout(myPanel, BoxLayout.X_AXIS)
                    add(myTestInfo)
                    add(myTestStatusInfo)
                } else {
                    layout = BorderLayout()
                    add(myTestInfo, BorderLayout.WEST)
                    add(myTestStatusInfo, BorderLayout.EAST)
                }
            }
        }

        return myPanel
    }
}
