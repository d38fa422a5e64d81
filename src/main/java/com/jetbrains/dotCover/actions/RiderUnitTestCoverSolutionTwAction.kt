/*
 * Tool-window form of the solution coverage action, same id.
 */
package com.jetbrains.dotCover.actions

class RiderUnitTestCoverSolutionTwAction(
) : RiderDotCoverUnitTestTwActionBase(
    "CoverAllTestsFromSolution"
)
