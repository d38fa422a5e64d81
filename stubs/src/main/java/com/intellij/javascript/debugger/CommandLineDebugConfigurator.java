// Stands in for the host IDE's API: adds debugger options to a command line when a run is debugged.
package com.intellij.javascript.debugger;

public interface CommandLineDebugConfigurator {
}
