// Stands in for the host IDE's API: an empty project manager listener.
package com.intellij.openapi.project;

public abstract class ProjectManagerAdapter implements ProjectManagerListener {
}
