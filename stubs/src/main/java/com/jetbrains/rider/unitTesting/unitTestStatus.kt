// Stands in for the .NET IDE's API: the color that shows a unit test's status.
package com.jetbrains.rider.unitTesting

import com.jetbrains.rider.model.RdUnitTestStatus
import java.awt.Color

fun RdUnitTestStatus.toColor(): Color = when (this) {
    RdUnitTestStatus.Success -> Color(0x499C54)
    RdUnitTestStatus.Failed -> Color(0xC75450)
    RdUnitTestStatus.Outdated -> Color.GRAY
}
