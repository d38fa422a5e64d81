// Stands in for the host IDE's API: how a diagram is drawn.
package com.intellij.diagram;

public class DiagramPresentationModel {
}
