package org.jetbrains.v8;

import com.jetbrains.javascript.debugger.Script;
import org.jetbrains.annotations.NotNull;

/**
 * Corrects the line at which the VM reports a frame of a script, from the text of that line as the VM sent it.
 */
public interface FrameSourceLineCorrector {
  /**
   * Gives the line to report; sourceLineText may be null when the VM sent none.
   */
  int correct(int line, @NotNull Script script, String sourceLineText);
}
