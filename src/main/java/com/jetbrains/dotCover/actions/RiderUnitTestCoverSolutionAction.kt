/*
 * Covers all solution tests, outside the tool window.
 */
package com.jetbrains.dotCover.actions

class RiderUnitTestCoverSolutionAction(
) : RiderDotCoverUnitTestAnActionBase(
    "CoverAllTestsFromSolution"
)
