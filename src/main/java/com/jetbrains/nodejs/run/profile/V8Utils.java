package com.jetbrains.nodejs.run.profile;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.pom.Navigatable;
import com.intellij.util.Consumer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for the V8 profiling views; not meant to be instantiated.
 */
public final class V8Utils {
  private V8Utils() {
  }

  /** Offers the places in a chooser popup (with the title, if any) where the action happened; the chosen one goes to the consumer. */
  public static void selectAndNavigate(@NotNull AnActionEvent e, @NotNull List<Navigatable> places,
                                       @NotNull Consumer<Navigatable> consumer, @Nullable String title) {
    // The popup lists the places in the given order. Only a chosen item reaches the consumer;
    // closing the popup calls nothing.
    JBPopupFactory.getInstance().createPopupChooserBuilder(places)
      .setTitle(title)
      .setItemChosenCallback(consumer)
      .createPopup()
      .showInBestPositionFor(e.getDataContext());
  }
}
