/*
 * Tool-window form of the current-context coverage action, same id.
 */
package com.jetbrains.dotCover.actions

class RiderUnitTestCoverContextTwAction(
) : RiderDotCoverUnitTestTwActionBase(
    "CoverTestsInCurrentContext"
)
