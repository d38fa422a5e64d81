// Stands in for the host IDE's API: what a pattern match hands on to the provider; nothing is kept here.
package com.intellij.util;

public class ProcessingContext {
}
