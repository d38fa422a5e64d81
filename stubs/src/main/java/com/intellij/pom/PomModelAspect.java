// Stands in for the host IDE's API: an aspect of the project model that changes report on.
package com.intellij.pom;

public interface PomModelAspect {
}
