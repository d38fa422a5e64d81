/*
 * Covers tests in the current context, outside the tool window.
 */
package com.jetbrains.dotCover.actions

class RiderUnitTestCoverContextAction(
) : RiderDotCoverUnitTestAnActionBase(
    "CoverTestsInCurrentContext"
)
