// Stands in for the .NET IDE's API: the unit test elements that the backend knows; navigating to one is the backend's part, so the stand-in prints it.
package com.jetbrains.rider.unitTesting

import com.intellij.openapi.project.Project

class RiderUnitTestElementRepository {
    fun navigate(id: Int) = println(".NET backend: navigate to unit test element $id")

    companion object {
        fun getInstance(project: Project): RiderUnitTestElementRepository = project.getComponent(RiderUnitTestElementRepository::class.java)
    }
}
