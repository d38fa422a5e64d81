/*
 * Mirrors the XML tags of the view's PSI file as a Swing tree and moves the shown editor's caret
 * to a tag's start when its node is selected. The tree stays empty until setTextEditor builds it,
 * and each call rebuilds it whole from the file as it is then.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.intellij.ide.structureView.StructureViewWrapper
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.psi.xml.XmlTag
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The Structure pane of an Elements view: the tags of the text its editor shows; selecting one puts the editor's caret
 * on it.
 */
internal class InspectorStructureViewWrapper(private val view: ElementsView) : StructureViewWrapper {
  private val tree = JTree(DefaultTreeModel(null))
  private val component = JScrollPane(tree)
  private var textEditor: TextEditor? = null

  init {
    tree.addTreeSelectionListener { event ->
      val tag = (event.path.lastPathComponent as DefaultMutableTreeNode).userObject as? XmlTag
      // A tag can have gone invalid since the tree was built.
      if (tag != null && tag.isValid) {
        textEditor?.editor?.caretModel?.moveToOffset(tag.node.startOffset)
      }
    }
  }

  override fun getComponent(): JComponent = component

  fun setTextEditor(textEditor: TextEditor?) {
    this.textEditor = textEditor
    val rootTags = view.psiFile?.document?.children?.filterIsInstance<XmlTag>().orEmpty()
    val root = DefaultMutableTreeNode("document")
    rootTags.forEach { root.add(node(it)) }
    tree.model = DefaultTreeModel(root)
  }

  private fun node(tag: XmlTag): DefaultMutableTreeNode {
    // The tree shows each node's toString, so a node reads as its tag's name.
    val node = object : DefaultMutableTreeNode(tag) {
      override fun toString(): String = tag.name
    }
    tag.subTags.forEach { node.add(node(it)) }
    return node
  }
}
