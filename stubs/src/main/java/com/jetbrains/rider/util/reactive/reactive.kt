// Stands in for the .NET IDE's API: reactive signals, properties and maps whose handlers are advised for a lifetime.
package com.jetbrains.rider.util.reactive

import com.jetbrains.rider.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISignal<T> {
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)

    fun fire(value: T)
}

class Signal<T> : ISignal<T> {
    private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        handlers += handler
        lifetime.add { handlers -= handler }
    }

    override fun fire(value: T) = handlers.forEach { it(value) }
}

interface IPropertyView<T> {
    val value: T

    /** The handler gets the current value, then each new one. */
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
    override var value: T
}

class Property<T>(initial: T) : IProperty<T> {
    private val changes = Signal<T>()

    override var value: T = initial
        set(newValue) {
            if (field != newValue) {
                field = newValue
                changes.fire(newValue)
            }
        }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        handler(value)
        changes.advise(lifetime, handler)
    }
}

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (!it) action() }

interface IViewableMap<K, V> : MutableMap<K, V>

/**
 * This stub is a plain map and offers no way to advise adds and removes, unlike the IDE's viewable
 * map.
 */
class ViewableMap<K, V> : IViewableMap<K, V>, MutableMap<K, V> by LinkedHashMap()
