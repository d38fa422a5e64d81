package com.jetbrains.dotCover.ui.coveringTestsHint

import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.model.RdDotCoverCoveringTests
import com.jetbrains.rider.model.RdUnitTestStatus
import com.jetbrains.rider.util.lifetime.Lifetime
import com.jetbrains.rider.util.reactive.IPropertyView
import com.jetbrains.rider.util.reactive.ISignal
import com.jetbrains.rider.util.reactive.Property
import com.jetbrains.rider.util.reactive.Signal

/**
 * Collects the covering tests that the backend sends in chunks. Each chunk is appended to [loadedTests] and then announced by
 * [testsChunkLoaded] with its size; loading ends when the backend has sent all, or when it is cancelled, after which further
 * chunks are ignored.
 */
class RiderDotCoverCoveringTestsLoader(private val coveringTests: RdDotCoverCoveringTests) {
    private val lifetime = Lifetime()
    private val loading = Property(true)
    private val tests = ArrayList<RdDotCoverCoveringTest>()

    val loadedTests: List<RdDotCoverCoveringTest> get() = tests
    val loadingInProgress: IPropertyView<Boolean> get() = loading
    val testsChunkLoaded: ISignal<Int> = Signal()
    var failedTestCount = 0
        private set
    var outdatedTestCount = 0
        private set

    init {
        // Counts are updated before the signal fires, so its listeners already see totals that
        // include this chunk.
        coveringTests.testsChunk.advise(lifetime) { chunk ->
            tests += chunk
            failedTestCount += chunk.count { it.status == RdUnitTestStatus.Failed }
            outdatedTestCount += chunk.count { it.status == RdUnitTestStatus.Outdated }
            testsChunkLoaded.fire(chunk.size)
        }
        // Both subscriptions live on the same lifetime, so finishing loading stops chunk handling
        // as well.
        coveringTests.loadingFinished.advise(lifetime) { finishLoading() }
    }

    fun cancelLoading() {
        // Only the first cancel while loading is sent to the backend; later calls, or calls after
        // loading finished, do nothing.
        if (loading.value) {
            coveringTests.cancel.fire(Unit)
            finishLoading()
        }
    }

    private fun finishLoading() {
        // Terminated before the property turns false, so no chunk is handled once listeners see
        // loading as finished.
        lifetime.terminate()
        loading.value = false
    }
}
