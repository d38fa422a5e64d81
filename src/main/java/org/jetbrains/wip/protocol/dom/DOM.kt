/*
 * Builders for DOM domain commands, and Gson-read shapes of the document tree and of DOM change
 * events. GetDocument resolves with a GetDocumentResult whose root NodeValue nests further
 * NodeValues through children. RequestChildNodes has no result class, so its promise resolves with
 * null. Each event class exposes a TYPE made by eventType, which binds its protocol method name to
 * the class, for adding a handler to an EventMap.
 */
package org.jetbrains.wip.protocol.dom

import org.jetbrains.jsonProtocol.OutMessage
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.eventType

fun GetDocument(depth: Int? = null): WipRequest<GetDocumentResult> = WipRequest("DOM.getDocument", GetDocumentResult::class.java).apply {
  writeInt("depth", depth)
}

fun RequestChildNodes(nodeId: Int, depth: Int? = null): WipRequest<Unit> = WipRequest<Unit>("DOM.requestChildNodes").apply {
  writeInt("nodeId", nodeId)
  writeInt("depth", depth)
}

/**
 * A color: red, green and blue from 0 to 255, alpha from 0 to 1.
 */
class RGBA(r: Int, g: Int, b: Int, a: Double? = null) : OutMessage() {
  init {
    writeInt("r", r)
    writeInt("g", g)
    writeInt("b", b)
    // Alpha is written only when given, so an opaque colour leaves it out of the params.
    if (a != null) {
      params.addProperty("a", a)
    }
  }
}

/**
 * A node of the page's DOM as the backend describes it; attributes come as a flat list of names and values.
 */
class NodeValue {
  /**
   * Numbers absent from the JSON read as 0.
   */
  val nodeId: Int = 0
  val nodeType: Int = 0
  private val nodeName: String = ""
  private val nodeValue: String = ""
  val name: String? = null
  val value: String? = null
  val publicId: String? = null
  val systemId: String? = null
  val internalSubset: String? = null
  /**
   * Names and values alternate. For example, ["id", "main", "class", "x"] holds two attributes.
   */
  var attributes: MutableList<String>? = null
  /**
   * Null when the JSON has no children field, as opposed to an empty list.
   */
  var children: MutableList<NodeValue>? = null

  fun nodeName(): String = nodeName

  fun nodeValue(): String = nodeValue
}

class GetDocumentResult {
  private val root: NodeValue? = null

  /**
   * Throws when the result had no root.
   */
  fun root(): NodeValue = root!!
}

class DocumentUpdatedEventData {
  companion object {
    /**
     * The event's params carry nothing that is read, so the class has no fields.
     */
    val TYPE = eventType("DOM.documentUpdated", DocumentUpdatedEventData::class.java)
  }
}

class AttributeModifiedEventData {
  val nodeId: Int = 0
  val name: String = ""
  val value: String = ""

  companion object {
    val TYPE = eventType("DOM.attributeModified", AttributeModifiedEventData::class.java)
  }
}

class AttributeRemovedEventData {
  val nodeId: Int = 0
  val name: String = ""

  companion object {
    val TYPE = eventType("DOM.attributeRemoved", AttributeRemovedEventData::class.java)
  }
}

class CharacterDataModifiedEventData {
  val nodeId: Int = 0
  val characterData: String = ""

  companion object {
    val TYPE = eventType("DOM.characterDataModified", CharacterDataModifiedEventData::class.java)
  }
}

class ChildNodeCountUpdatedEventData {
  val nodeId: Int = 0

  companion object {
    val TYPE = eventType("DOM.childNodeCountUpdated", ChildNodeCountUpdatedEventData::class.java)
  }
}

class ChildNodeInsertedEventData {
  val parentNodeId: Int = 0
  val previousNodeId: Int = 0
  /**
   * Null when the event omits the inserted node.
   */
  val node: NodeValue? = null

  companion object {
    val TYPE = eventType("DOM.childNodeInserted", ChildNodeInsertedEventData::class.java)
  }
}

class ChildNodeRemovedEventData {
  val parentNodeId: Int = 0
  val nodeId: Int = 0

  companion object {
    val TYPE = eventType("DOM.childNodeRemoved", ChildNodeRemovedEventData::class.java)
  }
}

class InlineStyleInvalidatedEventData {
  private val nodeIds: List<Int> = emptyList()

  fun nodeIds(): List<Int> = nodeIds

  companion object {
    val TYPE = eventType("DOM.inlineStyleInvalidated", InlineStyleInvalidatedEventData::class.java)
  }
}

class SetChildNodesEventData {
  val parentId: Int = 0
  /**
   * Starts as an empty list, so an event without nodes reads as none rather than null.
   */
  val nodes: MutableList<NodeValue> = ArrayList()

  companion object {
    val TYPE = eventType("DOM.setChildNodes", SetChildNodesEventData::class.java)
  }
}
