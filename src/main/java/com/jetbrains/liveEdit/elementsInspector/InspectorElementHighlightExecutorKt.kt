/*
 * Holds the overlay configuration sent with every HighlightNode command: each box-model region
 * gets its own colour, and showInfo asks for the element info label.
 */
@file:JvmName("InspectorElementHighlightExecutorKt")

package com.jetbrains.liveEdit.elementsInspector

import org.jetbrains.wip.protocol.dom.RGBA
import org.jetbrains.wip.protocol.overlay.HighlightConfig

internal val HIGHLIGHT_CONFIG = HighlightConfig(showInfo = true,
                                                contentColor = RGBA(111, 168, 220, 0.66),
                                                paddingColor = RGBA(147, 196, 125, 0.55),
                                                borderColor = RGBA(255, 229, 153, 0.66),
                                                marginColor = RGBA(246, 178, 107, 0.66))
