// Stands in for the .NET IDE's API: a lifetime: what is added to it is done when it ends.
package com.jetbrains.rider.util.lifetime

class Lifetime {
    private val endActions = ArrayList<() -> Unit>()

    var isTerminated = false
        private set

    @Synchronized
    fun add(action: () -> Unit) {
        if (isTerminated) action() else endActions += action
    }

    fun terminate() {
        val actions = synchronized(this) {
            if (isTerminated) return
            isTerminated = true
            endActions.reversed().also { endActions.clear() }
        }
        actions.forEach { it() }
    }
}
