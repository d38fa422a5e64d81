package org.jetbrains.v8.liveEditProtocol

/**
 * What the VM did with a new source of a script; [statusExplanation] tells why a change was not made.
 */
class ScriptLiveChangeResult(val status: ChangeStatus, private val statusExplanation: String?) {
  enum class ChangeStatus {
    CHANGED, COMPILE_ERROR
  }

  /**
   * Null whenever the VM gave no explanation.
   */
  fun getStatusExplanation(): String? = statusExplanation

  /**
   * Nothing is left to do after a change the VM refused: the old source keeps running until the next change.
   */
  fun doRecommended() {
  }
}
