// Stands in for the .NET IDE's API: the solution model of a project.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.Solution

val Project.solution: Solution
    get() = getComponent(Solution::class.java)
