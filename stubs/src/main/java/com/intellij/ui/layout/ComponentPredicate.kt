// Stands in for the host IDE's API: a condition on the state of form components that tells its listeners when it changes.
package com.intellij.ui.layout

abstract class ComponentPredicate {
  abstract operator fun invoke(): Boolean

  abstract fun addListener(listener: (Boolean) -> Unit)
}
