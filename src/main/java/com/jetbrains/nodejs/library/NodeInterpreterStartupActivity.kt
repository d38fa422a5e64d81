/*
 * Reconfigures the project's Node core library at startup when its stored setup has gone stale.
 * Configuration state is read first inside a read action. Then the local interpreter's version is
 * fetched through a callback. Finally the library is configured and re-associated with its
 * previous roots on the EDT. A null at any stage ends the activity without changes.
 */
package com.jetbrains.nodejs.library

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryConfigurator
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager
import com.intellij.javascript.nodejs.library.core.NodeTypingsDownloadSession
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class NodeInterpreterStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val (interpreter, roots) = readAction {
            getInterpreterToConfigure(project)
        } ?: return
        // Turns the callback-based version lookup into a suspending call; an unknown (null)
        // version skips reconfiguration.
        val version = suspendCancellableCoroutine<SemVer?> { continuation ->
            interpreter.provideCachedVersionOrFetch { version: SemVer? ->
                continuation.resume(version)
            }
        } ?: return

        // The configurator is called on the EDT, after the read action and the version lookup have
        // completed.
        withContext(Dispatchers.EDT) {
            val configurator = NodeCoreLibraryConfigurator.getInstance(project)
            configurator.configureAndAssociateWith(interpreter, version, roots, null)
        }
    }

    /**
     * Returns null when no core library version is configured, no reconfiguration is needed, or
     * the interpreter is not local. Otherwise it returns the interpreter with the library's
     * current associated roots, so the new configuration keeps them.
     */
    private fun getInterpreterToConfigure(project: Project): Pair<NodeJsLocalInterpreter, List<VirtualFile>>? {
        val libraryVersion = NodeCoreLibraryConfigurator.getConfiguredCoreLibraryVersion(
            project) ?: return null
        val reconfigurationIsNeeded = isNodeCoreReconfigurationNeeded(libraryVersion)
        if (reconfigurationIsNeeded) {
            val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter
            if (interpreter is NodeJsLocalInterpreter) {
                val associatedRoots = NodeCoreLibraryManager.getInstance(project).associatedRoots
                return interpreter to associatedRoots
            }
        }

        return null
    }

    private fun isNodeCoreReconfigurationNeeded(version: NodeCoreLibraryConfigurator.NodeLibraryVersion?): Boolean {
        if (version == null) return false

        val modulesDir = NodeCoreLibraryConfigurator.getCoreModulesSrcDir(version.nodeVersion)
        // Reconfiguration is needed when this Node version's core module source directory is
        // missing, or when the typings download session reports it.
        return !modulesDir.isDirectory || NodeTypingsDownloadSession.isReconfigurationNeeded(version)
    }
}
