/*
 * Helpers for Node.js remote interpreters: finding their SDK data, building path mappers for them,
 * and creating the path mappings field shown in run configuration editors. The SDK data from
 * findRemoteSdkAdditionalData is what findPathMapper reads to combine per-project and provider
 * mappings. createRemoteMappingsField wraps a RemoteMappingsField in a NodePathMappingsFieldPeer
 * and passes its problems to the given error consumer.
 */
@file:JvmName("NodeRemoteInterpreterUtil")
@file:JvmMultifileClass

package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.openapi.Disposable
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.remote.PathMappingProvider
import com.intellij.remote.RemoteMappingsManager
import com.intellij.util.Consumer
import com.intellij.util.PathMapper
import com.intellij.util.PathMappingSettings
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.SwingHelper
import com.jetbrains.nodejs.NodeJSBundle
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsField

import javax.swing.JComponent

@Throws(ExecutionException::class)
fun findRemoteSdkAdditionalData(project: Project, interpreter: NodeJsInterpreter?): NodeJSRemoteSdkAdditionalData? {
  // A null interpreter also fails this check, so both null and local interpreters yield null
  // without asking the manager.
  if (interpreter !is NodeJsRemoteInterpreter) {
    return null
  }
  return NodeJSRemoteInterpreterManager.getInstance().getRemoteSdkAdditionalData(project, interpreter)
}

fun findPathMapper(project: Project, data: NodeJSRemoteSdkAdditionalData): PathMapper {
  val pathMapper = PathMappingSettings()
  // Per-project mappings are looked up by the "NodeJS" server kind and the id of the connection
  // credentials, so interpreters sharing credentials share these mappings.
  val perProject = RemoteMappingsManager.getInstance(project).getForServer("NodeJS", data.connectionCredentials().id)
  if (perProject != null) {
    pathMapper.addAll(perProject.settings)
  }
  // Provider mappings are added after the per-project ones, so the returned mapper holds both
  // lists in that order.
  for (mappingProvider in PathMappingProvider.getSuitableMappingProviders(data)) {
    pathMapper.addAll(mappingProvider.getPathMappingSettings(project, data).pathMappings)
  }
  return pathMapper
}

fun createRemoteMappingsField(project: Project, disposable: Disposable, errorConsumer: Consumer<String?>): NodePathMappingsFieldPeer {
  val mappingsField: RemoteMappingsField = object : RemoteMappingsField(project, "NodeJS", errorConsumer, disposable) {
    override fun getDescriptionComponent(serverId: String): JComponent {
      val htmlLabelText = HtmlBuilder()
        .append(HtmlChunk.link("#", NodeJSBundle.message("node.remote.path.mappings.link.text")))
        .append(HtmlChunk.font("#" + Integer.toHexString(NamedColorUtil.getInactiveTextColor().rgb).substring(2)).addText(NodeJSBundle.message("node.remote.path.mappings.link.for.text", serverId))).toString()
      // Clicking the link opens the "remote.mappings" help topic.
      return SwingHelper.createHtmlLabel(htmlLabelText, null) { HelpManager.getInstance().invokeHelp("remote.mappings") }
    }
  }
  return NodePathMappingsFieldPeerImpl(mappingsField, project, errorConsumer)
}
