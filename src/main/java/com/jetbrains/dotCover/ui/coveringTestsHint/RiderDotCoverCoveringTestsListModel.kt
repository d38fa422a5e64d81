/*
 * Serves as the Swing list model for the covering-tests popup and reads straight through to the
 * loader's loaded tests. It also passes on the loader's loading flag and its failed and outdated
 * counts. Each chunk-loaded event becomes an interval-added notification, tied to this model's
 * lifetime.
 */
package com.jetbrains.dotCover.ui.coveringTestsHint

import com.intellij.openapi.Disposable
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.util.idea.createLifetime
import com.jetbrains.rider.util.reactive.IPropertyView

import javax.swing.AbstractListModel

class RiderDotCoverCoveringTestsListModel(private val testsLoader: RiderDotCoverCoveringTestsLoader): AbstractListModel<RdDotCoverCoveringTest>(), Disposable {
    override fun getElementAt(index: Int): RdDotCoverCoveringTest {
        return testsLoader.loadedTests[index]
    }

    override fun getSize(): Int {
        return testsLoader.loadedTests.size
    }

    fun getLoadingInProgress(): IPropertyView<Boolean> = testsLoader.loadingInProgress

    fun getFailedTestCount() = testsLoader.failedTestCount

    fun getOutdatedTestCount() = testsLoader.outdatedTestCount

    /**
     * Empty on purpose of state, yet disposal still matters: the chunk subscription below uses a
     * lifetime created from this object.
     */
    override fun dispose() {
    }

    init {
        // Each loaded chunk is appended to the end of the list
        testsLoader.testsChunkLoaded.advise(this.createLifetime()) {
            // The event carries the chunk size and the loader's list already includes the chunk.
            // For example, 10 tests after a chunk of 4 gives the interval 6 to 9.
            fireIntervalAdded(this, testsLoader.loadedTests.size - it, testsLoader.loadedTests.size - 1)
        }
    }
}
