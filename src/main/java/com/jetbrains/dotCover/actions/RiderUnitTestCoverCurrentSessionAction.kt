/*
 * Covers all tests of the current session outside the tool window.
 */
package com.jetbrains.dotCover.actions

class RiderUnitTestCoverCurrentSessionAction(
) : RiderDotCoverUnitTestAnActionBase(
    "CoverAllTestsFromCurrentSession"
)
