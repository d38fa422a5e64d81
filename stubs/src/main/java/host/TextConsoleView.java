// Stands in for the host IDE: a run console that prints the process's output as plain text.
package host;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class TextConsoleView implements ConsoleView {
  private static volatile PrintStream ourOutput = System.out;

  private final PrintStream myOutput = ourOutput;
  private final List<Filter> myFilters = new ArrayList<>();

  /** Where the consoles made from now on print; the launcher points it at its own output. */
  public static void setOutput(PrintStream output) {
    ourOutput = output;
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    synchronized (myOutput) {
      myOutput.print(text);
      myOutput.flush();
    }
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }

  @Override
  public void addMessageFilter(Filter filter) {
    // Kept but never applied, unlike the IDE's console, which runs filters on its output.
    myFilters.add(filter);
  }

  @Override
  public void dispose() {
  }
}
