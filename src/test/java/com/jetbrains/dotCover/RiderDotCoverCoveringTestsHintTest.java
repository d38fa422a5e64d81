/*
 * Checks the covering-tests hint popup against a covering-tests model fed on the Swing event
 * thread. Each test wraps a fresh model in a loader and shows the hint for a project opened in a
 * temporary folder. It then fires test chunks and the loading-finished signal and reads back the
 * popup's caption and the rendered list rows. Navigation and cancellation are seen only through
 * the lines they print to standard output, which captureOut collects while the block runs.
 */
package com.jetbrains.dotCover;

import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.ui.awt.RelativePoint;
import com.jetbrains.dotCover.ui.coveringTestsHint.RiderDotCoverCoveringTestsHint;
import com.jetbrains.dotCover.ui.coveringTestsHint.RiderDotCoverCoveringTestsLoader;
import com.jetbrains.rider.model.IconModel;
import com.jetbrains.rider.model.RdDotCoverCoveringTest;
import com.jetbrains.rider.model.RdDotCoverCoveringTests;
import com.jetbrains.rider.model.RdUnitTestStatus;
import host.HostProject;
import host.Launcher;
import kotlin.Unit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JList;
import javax.swing.JPanel;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static com.jetbrains.nodejs.UiDriver.findVisible;
import static com.jetbrains.nodejs.UiDriver.onEdt;
import static com.jetbrains.nodejs.UiDriver.visibleTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The covering-tests hint, shown on the tests that the backend sends into the model. */
class RiderDotCoverCoveringTestsHintTest {
  /**
   * Opened anew for each test in its own temporary folder and disposed after it, so hints from one
   * test never see another's project.
   */
  private HostProject myProject;

  @BeforeEach
  void openProject(@TempDir Path folder) {
    myProject = Launcher.openProject(folder);
  }

  @AfterEach
  void closeProject() {
    myProject.dispose();
  }

  @Test
  void showsTheCoveringTestsAsTheyArriveAndNavigatesToTheChosenOne() throws Exception {
    RdDotCoverCoveringTests model = new RdDotCoverCoveringTests();
    JBPopup popup = showHint(model);
    // The hint stays hidden until the model has sent something, so a freshly shown hint is not yet
    // visible.
    assertFalse(popup.isVisible());

    // Both chunks and the finish signal are fired on the event thread, and onEdt waits for the
    // block, so the popup state is settled before the assertions run.
    onEdt(() -> {
      model.getTestsChunk().fire(List.of(test(7, "Adds", RdUnitTestStatus.Success, null)));
      model.getTestsChunk().fire(List.of(test(8, "Subtracts", RdUnitTestStatus.Failed, "Expected 1 but was 3")));
      model.getLoadingFinished().fire(Unit.INSTANCE);
      return null;
    });
    assertTrue(popup.isVisible());
    JList<?> list = findVisible(popup.getContent(), JList.class, l -> true);
    // The caption counts both chunks as 2 tests, with 1 failure. Each test then gives two texts:
    // its qualified name with the group in brackets, and its status, which carries the message
    // only when one was sent.
    assertEquals(List.of("Code is covered by 2 tests, 1 test failed",
                         "Tests.CalculatorTests.Adds  [All tests from Solution]", "Success",
                         "Tests.CalculatorTests.Subtracts  [All tests from Solution]", "Failed: Expected 1 but was 3"),
                 onEdt(() -> captionAndRows(popup, list)));

    String output = captureOut(() -> onEdt(() -> {
      // Index 1 is the second row, the test with id 8; Enter is delivered straight to the list's
      // key listeners, as if the list had focus.
      list.setSelectedIndex(1);
      for (KeyListener listener : list.getKeyListeners()) {
        listener.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
      }
      return null;
    }));
    // Navigating asks the backend for the chosen test's id and then closes the hint.
    assertEquals(".NET backend: navigate to unit test element 8\n", output);
    assertTrue(popup.isDisposed());
  }

  @Test
  void saysWhenNoTestCoversTheCodeAndCancellingStopsTheLoading() throws Exception {
    // With no chunk before the finish signal, the hint still opens, showing only the "not covered"
    // caption and no list.
    RdDotCoverCoveringTests uncovered = new RdDotCoverCoveringTests();
    JBPopup emptyPopup = showHint(uncovered);
    onEdt(() -> {
      uncovered.getLoadingFinished().fire(Unit.INSTANCE);
      return null;
    });
    assertTrue(emptyPopup.isVisible());
    assertEquals(List.of("Code is not covered by tests"), visibleTexts(emptyPopup.getContent()));

    RdDotCoverCoveringTests covered = new RdDotCoverCoveringTests();
    JBPopup popup = showHint(covered);
    onEdt(() -> {
      covered.getTestsChunk().fire(List.of(test(1, "Adds", RdUnitTestStatus.Outdated, null)));
      return null;
    });
    String output = captureOut(() -> onEdt(() -> {
      // Cancelling first means the later chunk (id 2) must be ignored; the only output is the
      // request to stop sending.
      popup.cancel();
      covered.getTestsChunk().fire(List.of(test(2, "Subtracts", RdUnitTestStatus.Success, null)));
      return null;
    }));
    assertEquals(".NET backend: coverage: stop sending the covering tests\n", output);
    JList<?> list = findVisible(popup.getContent(), JList.class, l -> true);
    // The list and caption still reflect only the chunk that arrived before cancelling: 1 test, 1
    // outdated.
    assertEquals(List.of("Code is covered by 1 test, 1 test outdated", "Tests.CalculatorTests.Adds  [All tests from Solution]", "Outdated"),
                 onEdt(() -> captionAndRows(popup, list)));
  }

  /**
   * Shows the hint on the event thread, anchored at the origin of a new panel that sits in no
   * window.
   */
  private JBPopup showHint(RdDotCoverCoveringTests model) throws Exception {
    RiderDotCoverCoveringTestsLoader loader = new RiderDotCoverCoveringTestsLoader(model);
    return onEdt(() -> RiderDotCoverCoveringTestsHint.Companion.showHint(new RelativePoint(new JPanel(), new Point()), loader, myProject));
  }

  /**
   * Every test built here has the class Tests.CalculatorTests, the group "All tests from Solution"
   * and the UnitTest icon; a null message means the row shows only the status.
   */
  private static RdDotCoverCoveringTest test(int id, String name, RdUnitTestStatus status, String message) {
    return new RdDotCoverCoveringTest(id, "Tests.CalculatorTests", name, "All tests from Solution", status, message, new IconModel("UnitTest"));
  }

  /** The popup's caption, then what the list's renderer draws for each row. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static List<String> captionAndRows(JBPopup popup, JList list) {
    // The caption is taken as the first visible text in the popup; subList(0, 1) throws if the
    // popup shows no text at all.
    List<String> texts = new ArrayList<>(visibleTexts(popup.getContent()).subList(0, 1));
    for (int i = 0; i < list.getModel().getSize(); i++) {
      // Each row is rendered as neither selected nor focused, so the texts compared do not depend
      // on the list's selection.
      texts.addAll(visibleTexts(list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false)));
    }
    return texts;
  }
}
