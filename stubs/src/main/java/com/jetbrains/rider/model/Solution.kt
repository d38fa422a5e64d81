// Stands in for the .NET IDE's protocol model: the solution's model, shared with the .NET backend; the backend is not rebuilt: it prints the requests that reach it.
package com.jetbrains.rider.model

import com.jetbrains.rider.util.lifetime.Lifetime
import com.jetbrains.rider.util.reactive.IProperty
import com.jetbrains.rider.util.reactive.ISignal
import com.jetbrains.rider.util.reactive.Property
import com.jetbrains.rider.util.reactive.Signal

/** A unit-test action that the IDE asks the backend to carry out on the tests of a context (the editor's, or the unit tests tool window's). */
class RdUnitTestActionInvocation(val actionId: String, val place: String, val tests: List<String>)

class Solution {
    /** The unit tests of the current context: where the editor's caret or the unit tests tool window's selection stands. */
    val unitTestContext: IProperty<List<String>> = Property(emptyList())
    val unitTestActionInvoked: ISignal<RdUnitTestActionInvocation> = Signal()
    internal val dotCoverModel = RdDotCoverModel()

    init {
        val backend = Lifetime()
        unitTestActionInvoked.advise(backend) {
            println(".NET backend: ${it.actionId} from the ${it.place} on ${it.tests.size} unit tests: ${it.tests.joinToString()}")
        }
        dotCoverModel.ideActionsNotifier.saveActionPerformed.advise(backend) {
            println(".NET backend: coverage: the IDE saved its documents")
        }
    }
}
