package com.jetbrains.dotCover

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.model.RdDotCoverIdeActionsNotifier
import com.jetbrains.rider.model.RdDotCoverSolutionCoverageBrowserViewModel
import com.jetbrains.rider.model.RdDotCoverWorkspace
import com.jetbrains.rider.model.getDotCoverModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.util.reactive.IViewableMap
import java.io.File

class RiderDotCoverService(project: Project) {
    companion object {
        fun isAvailable(): Boolean {
            if (!SystemInfo.isWindows) return false
            if (RiderEnvironment.reSharperHostExecutable.parentFile.name == "ReSharperHost") return true
            return File(RiderEnvironment.reSharperHostExecutable.parentFile, "JetBrains.dotCover.Core.dll").let { return it.isFile && it.exists() }
        }

        fun getInstance(project: Project): RiderDotCoverService {
            // Callers should check isAvailable first or be ready for this exception.
            if (!isAvailable()) throw Exception("dotCover is not available")
            val service = ServiceManager.getService(project, RiderDotCoverService::class.java)
            return service
        }
    }
    /**
     * The model is fetched once, when the service is constructed.
     */
    private val myDotCoverModel = project.solution.getDotCoverModel()

    val workspaces: IViewableMap<String, RdDotCoverWorkspace> get() = myDotCoverModel.workspaces
    val solutionCoverageBrowser: RdDotCoverSolutionCoverageBrowserViewModel get() = myDotCoverModel.solutionCoverageBrowser
    val ideActionsNotifier: RdDotCoverIdeActionsNotifier get() = myDotCoverModel.ideActionsNotifier
}
