// Stands in for the .NET IDE's API: turns the icons that the backend names into the IDE's icons; the backend's art is not here, so each is a blank placeholder.
package com.jetbrains.rider.icons

import com.jetbrains.rider.model.IconModel
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

class IconHost {
    fun getIcon(model: IconModel): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), model.name)
}

fun IconModel.toIdeaIcon(iconHost: IconHost): Icon = iconHost.getIcon(this)
