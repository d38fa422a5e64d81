// Stands in for the host IDE's API: the common part of path mappers.
package com.intellij.util;

public abstract class AbstractPathMapper implements PathMapper {
}
