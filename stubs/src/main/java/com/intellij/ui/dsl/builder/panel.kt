// Stands in for the host IDE's API: the Kotlin UI DSL, here a grid of rows, each an optional label and its components.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.layout.ComponentPredicate
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.ComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

/**
 * Returns a plain JPanel laid out by GridBagLayout, whereas the IDE's DSL returns a DialogPanel.
 */
fun panel(init: Panel.() -> Unit): JPanel {
  val component = JPanel(GridBagLayout())
  Panel(component).init()
  return component
}

enum class Align { FILL }

class Panel internal constructor(private val component: JPanel) {
  private var rows = 0

  /** The label's ampersand marks its mnemonic, which this stand-in leaves out. */
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(component, rows++, label?.replace("&", ""))
    row.init()
    return row
  }

  fun separator() {
    component.add(JSeparator(), constraints(0, rows++, 2))
  }
}

class Row internal constructor(private val panel: JPanel, private val y: Int, label: String?) {
  private val components = mutableListOf<JComponent>()
  private val labeled = label != null

  init {
    if (label != null) {
      add(JLabel(label), constraints(0, y, 1).apply { fill = GridBagConstraints.NONE; weightx = 0.0; anchor = GridBagConstraints.WEST })
    }
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    add(component, if (labeled) constraints(components.size, y, 1) else constraints(0, y, 2))
    return Cell(component)
  }

  fun <T> comboBox(model: ComboBoxModel<T>): Cell<ComboBox<T>> = cell(ComboBox(model))

  fun visibleIf(predicate: ComponentPredicate): Row {
    components.forEach { it.isVisible = predicate() }
    predicate.addListener { visible -> components.forEach { it.isVisible = visible } }
    return this
  }

  private fun add(component: JComponent, constraints: GridBagConstraints) {
    components.add(component)
    panel.add(component, constraints)
  }
}

class Cell<T : JComponent> internal constructor(val component: T) {
  /** Cells fill their column here. */
  fun align(align: Align): Cell<T> = this
}

private fun constraints(x: Int, y: Int, width: Int) =
  GridBagConstraints(x, y, width, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, Insets(2, 4, 2, 4), 0, 0)
