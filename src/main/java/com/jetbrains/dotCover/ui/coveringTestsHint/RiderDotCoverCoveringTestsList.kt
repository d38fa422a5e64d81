package com.jetbrains.dotCover.ui.coveringTestsHint

import com.intellij.util.ui.JBUI
import com.jetbrains.rider.icons.IconHost
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import java.awt.Dimension
import javax.swing.JList

/**
 * The list of the covering-tests hint: one row a covering test. Its renderer lays a row out by the list's maximum width, so that
 * width is fixed here instead of being computed from the rows.
 */
class RiderDotCoverCoveringTestsList(model: RiderDotCoverCoveringTestsListModel, iconHost: IconHost) : JList<RdDotCoverCoveringTest>(model) {
    companion object {
        /**
         * 800 is in unscaled pixels; JBUI.scale adjusts it to the screen's scale factor, e.g. 1600
         * at 200%.
         */
        private val MAX_WIDTH = JBUI.scale(800)
    }

    init {
        cellRenderer = RiderDotCoverCoveringTestsListCellRenderer(iconHost)
        maximumSize = Dimension(MAX_WIDTH, Int.MAX_VALUE)
    }
}
