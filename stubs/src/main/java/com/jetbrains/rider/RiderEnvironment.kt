// Stands in for the .NET IDE's API: where its .NET backend is installed; the backend is not rebuilt, its executable stands in the backend's installed folder.
package com.jetbrains.rider

import java.io.File

object RiderEnvironment {
    val reSharperHostExecutable: File = File("ReSharperHost", "ReSharperHost.exe")
}
