// Stands in for the .NET IDE's API: the lifetime of a disposable, which ends when it is disposed.
package com.jetbrains.rider.util.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rider.util.lifetime.Lifetime

fun Disposable.createLifetime(): Lifetime {
    val lifetime = Lifetime()
    Disposer.register(this, Disposable { lifetime.terminate() })
    return lifetime
}
