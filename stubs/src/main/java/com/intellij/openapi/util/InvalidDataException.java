// Stands in for the host IDE's API: saved settings that cannot be read.
package com.intellij.openapi.util;

public class InvalidDataException extends RuntimeException {
}
