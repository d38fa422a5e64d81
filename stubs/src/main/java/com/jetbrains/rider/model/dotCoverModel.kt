// Stands in for the .NET IDE's protocol model: the coverage part of the solution's model.
package com.jetbrains.rider.model

import com.jetbrains.rider.util.lifetime.Lifetime
import com.jetbrains.rider.util.reactive.ISignal
import com.jetbrains.rider.util.reactive.IViewableMap
import com.jetbrains.rider.util.reactive.Signal
import com.jetbrains.rider.util.reactive.ViewableMap

class RdDotCoverModel {
    val workspaces: IViewableMap<String, RdDotCoverWorkspace> = ViewableMap()
    val solutionCoverageBrowser = RdDotCoverSolutionCoverageBrowserViewModel()
    val ideActionsNotifier = RdDotCoverIdeActionsNotifier()
}

class RdDotCoverWorkspace

class RdDotCoverSolutionCoverageBrowserViewModel

class RdDotCoverIdeActionsNotifier {
    val saveActionPerformed: ISignal<Unit> = Signal()
}

fun Solution.getDotCoverModel(): RdDotCoverModel = dotCoverModel

/** An icon that the backend names. */
class IconModel(val name: String)

enum class RdUnitTestStatus { Success, Failed, Outdated }

class RdDotCoverCoveringTest(
    val id: Int,
    val namespace: String,
    val shortPresentation: String,
    val sessionName: String,
    val status: RdUnitTestStatus,
    val shortMessage: String?,
    val icon: IconModel?
)

/** The tests covering a piece of code, which the backend sends in chunks until it has sent all; the IDE may cancel. */
class RdDotCoverCoveringTests {
    val testsChunk: ISignal<List<RdDotCoverCoveringTest>> = Signal()
    val loadingFinished: ISignal<Unit> = Signal()
    val cancel: ISignal<Unit> = Signal()

    init {
        cancel.advise(Lifetime()) { println(".NET backend: coverage: stop sending the covering tests") }
    }
}
