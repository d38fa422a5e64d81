/*
 * Builds and shows a popup listing the tests that cover some code, fed by a loader through a list
 * model that fills in chunks. The popup starts with a placeholder title and may not appear right
 * away. List-data events and the end of loading both refresh the caption and show the popup once,
 * at the given point. Clicking or pressing Enter on a row closes the popup and navigates to that
 * test, resizing the list repacks the popup, and cancelling the popup stops the loader.
 */
package com.jetbrains.dotCover.ui.coveringTestsHint

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ListSpeedSearch
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Function
import com.intellij.util.ui.JBUI
import com.jetbrains.rider.icons.IconHost
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.unitTesting.RiderUnitTestElementRepository
import com.jetbrains.rider.util.idea.createLifetime
import com.jetbrains.rider.util.reactive.whenFalse

import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.ScrollPaneConstants
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class RiderDotCoverCoveringTestsHint {
    companion object {
        /**
         * Returns the popup even when it is not yet shown, so the caller can cancel it before any
         * data arrives.
         */
        fun showHint(
            point: RelativePoint,
            testsLoader: RiderDotCoverCoveringTestsLoader,
            project: Project
        ): JBPopup {
            val listModel = RiderDotCoverCoveringTestsListModel(testsLoader)
            // The icon host is required for rendering, so a project without it fails here with an
            // exception rather than later in the renderer.
            val iconHost = project.getComponent(IconHost::class.java)
                    ?: throw IllegalStateException("Component ${IconHost::class.java} not found in container $project")
            val list = RiderDotCoverCoveringTestsList(listModel, iconHost)
            // Speed search matches typed text against each test's short presentation only, not its
            // namespace or session.
            val speedSearch = ListSpeedSearch(list, Function { test: RdDotCoverCoveringTest -> test.shortPresentation })
            speedSearch.setClearSearchOnNavigateNoMatch(true)

            val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(createScrollPane(list), list)
                    .setMovable(true)
                    .setTitle("Obtaining information...")
                    .setRequestFocus(true)
                    .setFocusable(true)
                    .setFocusOwners(arrayOf<Component>(list))
                    .setModalContext(true)
                    .setLocateWithinScreenBounds(true)
                    .setCancelKeyEnabled(true)
                    .setCancelOnWindowDeactivation(true)
                    .setCancelCallback(Computable {
                        // Stops any loading still running and returns true, so the cancel always
                        // goes ahead.
                        testsLoader.cancelLoading()
                        true
                    })
                    .createPopup()
            // Registering the model under the popup disposes the model when the popup is disposed.
            Disposer.register(popup, listModel)

            setNavigationHandler(popup, list, project)
            setResizeHandler(popup, list)
            setModelChangesHandler(popup, listModel, point)

            // If tests are already loaded or loading has already ended, the popup is shown now.
            // Otherwise the handlers registered above show it on the first data event or when
            // loading finishes.
            if (listModel.size > 0 || !listModel.getLoadingInProgress().value) {
                updatePopupCaption(popup, listModel)
                showPopupIfNeeded(popup, point)
            }
            return popup
        }

        private fun createScrollPane(list: RiderDotCoverCoveringTestsList): JBScrollPane {
            val pane = JBScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
            pane.border = JBUI.Borders.empty()
            pane.viewportBorder = JBUI.Borders.empty()
            val verticalScrollBar = pane.verticalScrollBar
            verticalScrollBar.isOpaque = true
            return pane
        }

        private fun setNavigationHandler(popup: JBPopup, list: RiderDotCoverCoveringTestsList, project: Project) {
            val elementsRepository = RiderUnitTestElementRepository.getInstance(project)
            // Navigates to the selected test and closes the popup
            val onNavigationEvent = {
                val selectedTest = list.selectedValue
                if (selectedTest != null) {
                    // The popup is closed before navigating. A click or Enter with no row selected
                    // does nothing.
                    popup.cancel()
                    elementsRepository.navigate(selectedTest.id)
                }
            }
            list.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    onNavigationEvent()
                }
            })
            list.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    if (e.keyCode == KeyEvent.VK_ENTER) {
                        onNavigationEvent()
                    }
                }
            })
        }

        private fun setResizeHandler(popup: JBPopup, list: RiderDotCoverCoveringTestsList) {
            list.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    // Refits both width and height, so rows that change size are not clipped.
                    popup.pack(true, true)
                }
            })
        }

        private fun setModelChangesHandler(popup: JBPopup, listModel: RiderDotCoverCoveringTestsListModel, showPopupPoint: RelativePoint) {
            listModel.addListDataListener(object : ListDataListener {
                override fun intervalAdded(e: ListDataEvent) {
                    updatePopupCaption(popup, listModel)
                    showPopupIfNeeded(popup, showPopupPoint)
                }

                override fun intervalRemoved(e: ListDataEvent) {
                    updatePopupCaption(popup, listModel)
                    showPopupIfNeeded(popup, showPopupPoint)
                }

                override fun contentsChanged(e: ListDataEvent) {
                    updatePopupCaption(popup, listModel)
                    showPopupIfNeeded(popup, showPopupPoint)
                }
            })
            // Needed for the case with no tests. Loading can end without any list event, and only
            // this brings up the "not covered" caption. The subscription ends with the popup's
            // lifetime.
            listModel.getLoadingInProgress().whenFalse(popup.createLifetime()) {
                updatePopupCaption(popup, listModel)
                showPopupIfNeeded(popup, showPopupPoint)
            }
        }

        /**
         * Example: 3 tests with 1 failed and 0 outdated give "Code is covered by 3 tests, 1 test
         * failed". A count of exactly 1 takes the singular.
         */
        private fun updatePopupCaption(popup: JBPopup, listModel: RiderDotCoverCoveringTestsListModel) {
            val testCountStr = { count: Int -> if (count == 1) "test" else "tests" }
            val caption = when (val modelSize = listModel.size) {
                0 -> "Code is not covered by tests"
                else -> {
                    val failedTestCount = listModel.getFailedTestCount()
                    val outdatedTestCount = listModel.getOutdatedTestCount()

                    val failedTestsSuffix = if (failedTestCount > 0) ", $failedTestCount ${testCountStr(failedTestCount)} failed" else ""
                    val outdatedTestsSuffix = if (outdatedTestCount > 0) ", $outdatedTestCount ${testCountStr(outdatedTestCount)} outdated" else ""

                    "Code is covered by $modelSize ${testCountStr(modelSize)}$failedTestsSuffix$outdatedTestsSuffix"
                }
            }
            popup.setCaption(caption)
        }

        private fun showPopupIfNeeded(popup: JBPopup, point: RelativePoint) {
            // Every handler calls this, so the guard makes sure the popup is shown once. It also
            // keeps a popup the user already closed from reappearing.
            if (!popup.isVisible && !popup.isDisposed) {
                popup.show(point)
                popup.pack(true, true)
            }
        }
    }

}
