// Stands in for the host IDE's API: whether and where a browser opens once a run has started; none is chosen here.
package com.intellij.ide.browsers;

public class StartBrowserSettings {
}
