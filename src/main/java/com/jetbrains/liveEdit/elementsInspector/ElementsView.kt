/*
 * Renders the DOM of a page debugged over a WIP connection as reformatted, read-only HTML in an
 * editor, next to a structure view. It keeps a node-id-to-range-marker map so that text positions
 * and DOM nodes can be matched. Loading starts only when two things are both true: the connection
 * is CONNECTED (firstDomContentEventFired) and the editor panel has been attached to a Swing
 * hierarchy (panelShown). Whichever happens second calls initAndLoadDocument. That call routes DOM
 * change events into UpdateQueue and requests the document, whose result goes to
 * ElementsViewLoadDocument. The node map and document id are stored on the VM's
 * WipDocumentModelManager, not in this view; dispose and DocumentUpdated events reset them.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.google.common.base.CharMatcher
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.ide.highlighter.HtmlFileType
import com.intellij.ide.impl.StructureViewSelectInTarget
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.RunnerContentProvider
import com.intellij.lang.html.HTMLLanguage
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.xml.XmlFile
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.AppUIUtil
import com.intellij.ui.content.Content
import com.intellij.util.DocumentUtil
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xml.util.HtmlUtil
import com.jetbrains.liveEdit.WipDocumentModelManager
import com.jetbrains.liveEdit.highlighting.ElementHighlighter
import com.jetbrains.liveEdit.highlighting.ElementHighlighterOnCaretChangeBase
import com.jetbrains.liveEdit.highlighting.LiveEditElementPreviewProvider
import gnu.trove.TIntObjectHashMap
import java.awt.BorderLayout
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.dom.AttributeModifiedEventData
import org.jetbrains.wip.protocol.dom.AttributeRemovedEventData
import org.jetbrains.wip.protocol.dom.CharacterDataModifiedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeCountUpdatedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeInsertedEventData
import org.jetbrains.wip.protocol.dom.ChildNodeRemovedEventData
import org.jetbrains.wip.protocol.dom.DocumentUpdatedEventData
import org.jetbrains.wip.protocol.dom.InlineStyleInvalidatedEventData
import org.jetbrains.wip.protocol.dom.NodeValue
import org.jetbrains.wip.protocol.dom.SetChildNodesEventData
import org.jetbrains.wip.protocol.dom.RequestChildNodes
import org.w3c.dom.Node

internal const val TEXT_CONTENT_ID = "wi.textView"
internal const val STRUCTURE_CONTENT_ID = "wi.structureView"

/**
 * Appends `="value"` with line separators normalized. A null or empty value appends nothing, so
 * the attribute is written bare. For example, `a\r\nb` becomes `="a\nb"`.
 */
internal fun appendAttributeValue(value: String?, builder: StringBuilder) {
  if (value.isNullOrEmpty()) {
    return
  }

  builder.append('=').append('"')
  convertLineSeparators(value, builder)
  builder.append('"')
}

/**
 * Turns every `\r` and every `\r\n` into `\n`. For example, `x\r\ny\rz` becomes `x\ny\nz`.
 * prevChar starts as a space, so a leading `\n` is kept.
 */
internal fun convertLineSeparators(value: String, builder: StringBuilder) {
  var prevChar = ' '
  for (c in value) {
    if (c == '\r') {
      builder.append('\n')
    }
    // the '\n' of a "\r\n" pair is dropped
    else if (c != '\n' || prevChar != '\r') {
      builder.append(c)
    }
    prevChar = c
  }
}

/**
 * Shows the DOM of the debugged page as read-only HTML text.
 */
class ElementsView(private var connection: VmConnection<Vm>?, internal val project: Project, private var finder: DebuggableFileFinder?) : Disposable {
  /**
   * Set whenever the connection reports CONNECTED, and used for every protocol command. It is null
   * until then, so initAndLoadDocument must not run earlier.
   */
  internal var commandProcessor: WipCommandProcessor? = null
  private val editorWrapper = JPanel(BorderLayout())

  @Volatile
  internal var textEditor: TextEditor? = null
  @Volatile
  internal var psiFile: XmlFile? = null

  private val updateQueue: UpdateQueue
  /**
   * Set once, on the first CONNECTED state. A later reconnect only refreshes commandProcessor and
   * does not reload.
   */
  internal val firstDomContentEventFired = AtomicBoolean()
  /**
   * Set once, when the editor panel is first attached to a component hierarchy.
   */
  internal val panelShown = AtomicBoolean()

  private val inspectorStructureViewWrapper = InspectorStructureViewWrapper(this)

  init {
    // This listener covers a connect that happens later. The check below covers a connection that
    // is already connected when the view is built.
    connection!!.stateChanged { state ->
      if (state.status == ConnectionStatus.CONNECTED) {
        val vm = connection!!.vm as WipVm
        commandProcessor = vm.commandProcessor
        if (firstDomContentEventFired.compareAndSet(false, true) && panelShown.get()) {
          initAndLoadDocument()
        }
      }
    }

    if (connection!!.state.status == ConnectionStatus.CONNECTED) {
      commandProcessor = (connection!!.vm as WipVm).commandProcessor
      if (firstDomContentEventFired.compareAndSet(false, true) && panelShown.get()) {
        initAndLoadDocument()
      }
    }

    editorWrapper.addAncestorListener(object : AncestorListenerAdapter() {
      override fun ancestorAdded(event: AncestorEvent) {
        // The listener removes itself after the first attach, so later re-parenting never triggers
        // another load.
        if (panelShown.compareAndSet(false, true)) {
          editorWrapper.removeAncestorListener(this)

          if (firstDomContentEventFired.get()) {
            initAndLoadDocument()
          }
        }
      }
    })

    updateQueue = UpdateQueue(this, project)
  }

  /**
   * Reads through to the VM's model. Without a VM it returns a new empty map, so callers never get
   * null, but writes to that map are not kept.
   */
  internal val nodeIdToRangeMarker: TIntObjectHashMap<RangeMarker?>
    get() {
      val documentModel = documentModel
      val result = if (documentModel == null) null else documentModel!!.nodeIdToRangeMarker
      return result ?: TIntObjectHashMap()
    }

  /**
   * -1 means no document; when there is no model, the setter does nothing.
   */
  internal var documentId: Int
    get() {
      val documentModel = documentModel
      return if (documentModel == null) -1 else documentModel!!.documentId
    }
    set(newId) {
      val documentModel = documentModel
      if (documentModel != null) {
        documentModel!!.documentId = newId
      }
    }

  /**
   * Looked up again on each access from the connection's current VM, so this state follows
   * whichever VM is current.
   */
  private val documentModel: WipDocumentModelManager?
    get() {
      val vmConnection = connection
      if (vmConnection != null) {
        val vm = vmConnection!!.vm
        if (vm != null) {
          return WipDocumentModelManager.getForVm(vm as WipVm)
        }
      }
      return null
    }

  /**
   * Valid only after createEditor has set textEditor.
   */
  internal val document: DocumentEx
    get() {
      val editor = textEditor!!.editor
      return editor.document as DocumentEx
    }

  /**
   * Listeners are added before the load request, so change events that arrive after the request
   * already reach the queue.
   */
  internal fun initAndLoadDocument() {
    val commandProcessor = commandProcessor
    addDomChangeListeners(commandProcessor!!.eventMap)
    loadDocument()
  }

  private fun addDomChangeListeners(map: EventMap<ProtocolResponseReader>) {
    // A whole-document update drops all queued changes and markers, then reloads from scratch.
    map.add(DocumentUpdatedEventData.TYPE, { event ->
      clearQueueAndState()
      loadDocument()
    })
    // These five event types share the generic queue entry. Insertions, inline-style invalidation
    // and child-node sets have their own handlers.
    map.addMulti(arrayOf(AttributeModifiedEventData.TYPE, AttributeRemovedEventData.TYPE,
                         CharacterDataModifiedEventData.TYPE, ChildNodeRemovedEventData.TYPE,
                         ChildNodeCountUpdatedEventData.TYPE), updateQueue::add)
    map.add(ChildNodeInsertedEventData.TYPE, updateQueue::childNodeInserted)
    map.add(InlineStyleInvalidatedEventData.TYPE, { event -> updateQueue.inlineStyleInvalidated(event.nodeIds()) })
    map.add(SetChildNodesEventData.TYPE, updateQueue::childNodesSet)
  }

  /**
   * Nothing happens when there is no model or when the model returns no promise.
   */
  private fun loadDocument() {
    val documentModel = documentModel
    if (documentModel != null) {
      val promise = documentModel!!.loadDocument()
      if (promise != null) {
        promise.onSuccess(ElementsViewLoadDocument(this))
      }
    }
  }

  /**
   * Appends the HTML form of each node to builder. Only element and text nodes get a range in
   * nodeIdToOffset. With the flag false, the first element or comment at this level gets no
   * leading newline; later elements get one unless HtmlUtil treats the tag as possibly inline. For
   * example, div, span, p gives `<div>…</div><span>…</span>\n<p>…</p>` when span counts as inline.
   */
  internal fun buildStringRepresentation(nodes: List<NodeValue>, builder: StringBuilder, nodeIdToOffset: TIntObjectHashMap<Segment>, _newLineBeforeTag: Boolean) {
    var newLineBeforeTag = _newLineBeforeTag
    var nodeName: String
    for (node in nodes) {
      nodeName = node.nodeName()
      if (!StringUtil.isEmpty(nodeName)) {
        // The ENGLISH locale keeps tag names from depending on the default locale.
        nodeName = nodeName.lowercase(Locale.ENGLISH)
      }

      when (node.nodeType.toShort()) {
        Node.ELEMENT_NODE -> {
          if (newLineBeforeTag) {
            if (!HtmlUtil.isPossiblyInlineTag(nodeName)) {
              builder.append('\n')
            }
          }
          else {
            newLineBeforeTag = true
          }

          buildTag(builder, nodeIdToOffset, node, nodeName)
        }

        Node.TEXT_NODE -> {
          val start = builder.length
          convertLineSeparators(node.nodeValue(), builder)
          // The recorded range covers the converted text, so its offsets match builder positions.
          nodeIdToOffset.put(node.nodeId, TextRange(start, builder.length))
        }

        Node.ATTRIBUTE_NODE -> {
          builder.append(' ')
          builder.append(node.name)
          appendAttributeValue(node.value, builder)
        }

        Node.CDATA_SECTION_NODE -> {
          builder.append("<![CDATA[")
          convertLineSeparators(node.nodeValue(), builder)
          builder.append("]]>")
        }

        Node.COMMENT_NODE -> {
          // Unlike elements, every comment after the first starts on a new line, with no inline
          // exception.
          if (newLineBeforeTag) {
            builder.append('\n')
          }
          else {
            newLineBeforeTag = true
          }

          builder.append("<!--")
          convertLineSeparators(node.nodeValue(), builder)
          builder.append("-->")
        }

        Node.DOCUMENT_TYPE_NODE -> {
          // A public id gives `PUBLIC "X"`, plus `"Y"` when a system id exists; a system id alone
          // gives `SYSTEM "Y"`. An internal subset follows in brackets.
          builder.append("<!DOCTYPE ").append(nodeName)
          if (!StringUtil.isEmpty(node.publicId)) {
            builder.append(" PUBLIC \"").append(node.publicId).append('"')
            if (node.systemId != null) {
              builder.append(' ').append('"').append(node.systemId).append('"')
            }
          }
          else if (!StringUtil.isEmpty(node.systemId)) {
            builder.append(" SYSTEM \"").append(node.systemId).append('"')
          }

          if (!StringUtil.isEmpty(node.internalSubset)) {
            builder.append(' ').append('[').append(node.internalSubset).append(']')
          }
          builder.append('>')
        }

        else -> builder.append(CharMatcher.whitespace().collapseFrom(nodeName, ' '))
      }
    }
  }

  /**
   * The recorded range runs from the `<` of the opening tag to the end of the closing tag, or to
   * the end of `/>` for single tags.
   */
  private fun buildTag(builder: StringBuilder, nodeIdToOffset: TIntObjectHashMap<Segment>, node: NodeValue, nodeName: String) {
    val start = builder.length
    builder.append('<').append(nodeName)

    val attributes = node.attributes
    var hasAttributes = attributes != null && !attributes!!.isEmpty()
    if (hasAttributes) {
      // attributes come as a flat list of name/value pairs; a valueless style attribute is skipped
      var i = 0
      // Names sit at even indices and values at the following odd index. nullize turns an empty
      // value into null, which is written bare. For example, ["class","a","hidden",""] gives
      // `class="a" hidden`.
      while (i < attributes!!.size) {
        val name = attributes!![i]
        val value = StringUtil.nullize(attributes!![i + 1])
        if (value == null && "style" == name) {
          i += 2
          continue
        }
        builder.append(' ')
        builder.append(name)
        appendAttributeValue(value, builder)
        i += 2
      }
    }

    if (HtmlUtil.isSingleHtmlTag(nodeName)) {
      builder.append('/').append('>')
      nodeIdToOffset.put(node.nodeId, TextRange(start, builder.length))
    }
    else {
      builder.append('>')

      // Null children means the children have not been sent yet. They are requested, and the
      // element is written empty for now; the reply comes back as a SetChildNodes event, which
      // goes to updateQueue.childNodesSet.
      if (node.children == null) {
        requestChildNodes(node.nodeId)
      }
      else if (!node.children!!.isEmpty()) {
        buildStringRepresentation(node.children!!, builder, nodeIdToOffset, true)
      }

      builder.append('<').append('/').append(nodeName).append('>')
      nodeIdToOffset.put(node.nodeId, TextRange(start, builder.length))
    }
  }

  internal fun requestChildNodes(id: Int) {
    val commandProcessor = commandProcessor
    commandProcessor!!.send(RequestChildNodes(id, -1))
  }

  /**
   * Converts builder offsets into range markers in the editor document, shifted by
   * insertionOffset. For example, a range of 3..10 at offset 100 becomes a marker at 103..110. An
   * existing entry for the same node id is replaced.
   */
  internal fun createPointers(nodeIdToOffset: TIntObjectHashMap<Segment>, insertionOffset: Int) {
    val document = document
    nodeIdToOffset.forEachEntry { nodeId, range ->
      nodeIdToRangeMarker.put(nodeId, document.createRangeMarker(insertionOffset + range.startOffset, insertionOffset + range.endOffset))
      true
    }
  }

  internal fun createEditor(charSequence: CharSequence, nodeIdToOffset: TIntObjectHashMap<Segment>) {
    // Builds an in-memory HTML PSI file from the generated text; createEditor opens it.
    val file = PsiFileFactory.getInstance(project).createFileFromText("", HTMLLanguage.INSTANCE, charSequence, true, false)
    psiFile = file as XmlFile

    val viewProvider = psiFile!!.viewProvider
    val virtualFile = viewProvider.virtualFile

    @Suppress("DEPRECATION")
    textEditor = TextEditorProvider.getInstance().createEditor(project, virtualFile) as TextEditor
    // Markers are created before reformatting, so they move with the whitespace the formatter
    // inserts. Raw builder offsets would no longer match after that.
    createPointers(nodeIdToOffset, 0)

    val wipvm = connection!!.vm as WipVm?
    val url = if (wipvm == null) null else wipvm.currentUrl
    val realFile = if (url == null) null else finder!!.findFile(url, project)
    // When the page URL resolves to a project file, the light file gets it as its original file
    // and is registered with InspectorFileReferenceHelper.
    if (realFile != null) {
      if (psiFile is PsiFileImpl) {
        val originalFile = PsiManager.getInstance(project).findFile(realFile)
        if (originalFile != null) {
          (psiFile as PsiFileImpl).setOriginalFile(originalFile)
        }
      }
      InspectorFileReferenceHelper.registerFile(virtualFile, realFile)
    }

    // The reformat is an undo-transparent write and must happen before renderer mode makes the
    // editor read-only.
    DocumentUtil.writeInRunUndoTransparentAction { CodeStyleManager.getInstance(project).reformat(psiFile!!, true) }
    setReadOnly(true)

    // Both keys are attached to this file and are cleared again in dispose.
    StructureViewSelectInTarget.CUSTOM_STRUCTURE_VIEW_KEY.set(psiFile!!.viewProvider.virtualFile, inspectorStructureViewWrapper)
    inspectorStructureViewWrapper.setTextEditor(textEditor)

    val highlightExecutor = InspectorElementHighlightExecutor(this)
    LiveEditElementPreviewProvider.CUSTOM_HIGHLIGHT_EXECUTOR_KEY.set(psiFile, highlightExecutor)

    addElementHighlighter(highlightExecutor)

    editorWrapper.add(textEditor!!.component, BorderLayout.CENTER)
    SwingUtilities.invokeLater {
      editorWrapper.revalidate()
      editorWrapper.repaint()
    }
  }

  private fun addElementHighlighter(highlightExecutor: InspectorElementHighlightExecutor) {
    val listener = ActualDomElementHighlighterOnCaretChange(highlightExecutor)
    textEditor!!.editor.caretModel.addCaretListener(listener)
    // The caret listener is detached when the connection is disposed, not when the view is. The
    // null check covers a view that was already disposed.
    Disposer.register(connection!!, object : Disposable {
      override fun dispose() {
        if (textEditor != null) {
          listener.dispose(textEditor!!.editor)
        }
      }
    })
  }

  private fun setReadOnly(value: Boolean) {
    (textEditor!!.editor as EditorEx).setRendererMode(value)
  }

  /**
   * The keys are reset before psiFile is nulled, because they are looked up through it. The editor
   * itself is released on the event thread. Clearing textEditor first means a second call skips
   * this block.
   */
  override fun dispose() {
    clearQueueAndState()

    val editor = textEditor
    if (editor != null) {
      textEditor = null

      StructureViewSelectInTarget.CUSTOM_STRUCTURE_VIEW_KEY.set(psiFile!!.viewProvider.virtualFile, null)
      LiveEditElementPreviewProvider.CUSTOM_HIGHLIGHT_EXECUTOR_KEY.set(psiFile, null)

      psiFile = null

      AppUIUtil.invokeOnEdt {
        editorWrapper.removeAll()
        TextEditorProvider.getInstance().disposeEditor(editor)
      }
    }
  }

  private fun clearQueueAndState() {
    // -1 marks "no document", matching the getter's fallback.
    documentId = -1
    updateQueue.clear()
    nodeIdToRangeMarker.clear()
  }

  private inner class ActualDomElementHighlighterOnCaretChange(highlightExecutor: InspectorElementHighlightExecutor) : ElementHighlighterOnCaretChangeBase(highlightExecutor) {
    override fun run() {
      // On a caret move, the node under the caret is highlighted in the page, but only while
      // highlighting is wanted.
      if (ElementHighlighter.isHighlightingNeed()) {
        highlightExecutor.highlight(textEditor!!.editor, project, null)
      }
    }
  }

  /**
   * Adds an "Elements" tab with the structure view on the left and the HTML text in the center,
   * unless the inspector is disabled. The view is disposed together with the tab's content
   * manager. tabIdCounter is shared, so each provider takes a fresh tab id.
   */
  private class ElementsRunnerContentProvider : RunnerContentProvider {
    override fun registerContent(ui: RunnerLayoutUi, debugProcess: JavaScriptDebugProcess<out VmConnection<Vm>>, tabIdCounter: AtomicInteger) {
      if (!debugProcess.elementsInspectorEnabled) {
        return
      }

      val tabId = tabIdCounter.incrementAndGet()
      ui.getDefaults().initTabDefaults(tabId, "Elements", HtmlFileType.INSTANCE.icon)
      val connection = debugProcess.connection
      val project = debugProcess.session.project
      val elementsView = ElementsView(connection, project, debugProcess.finder)

      Disposer.register(ui.contentManager, elementsView)

      val structureViewContent = ui.createContent(
              TEXT_CONTENT_ID,
              elementsView.inspectorStructureViewWrapper.component,
              "Structure",
              HtmlFileType.INSTANCE.icon, null)
      structureViewContent.isCloseable = false
      ui.addContent(structureViewContent, tabId, PlaceInGrid.left, false)
      var elementsViewContent: Content = ui.createContent(STRUCTURE_CONTENT_ID, elementsView.editorWrapper, "Text", null, null)

      elementsViewContent.isCloseable = false
      ui.addContent(elementsViewContent, tabId, PlaceInGrid.center, false)
    }
  }
}
