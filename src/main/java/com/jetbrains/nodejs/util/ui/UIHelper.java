/*
 * Builds Swing combo boxes and GridBagLayout panels. The combo boxes render items by display name
 * and fall back to a default text while nothing is selected; the panels either stretch one
 * component across the top or line up titled fields in rows.
 */
package com.jetbrains.nodejs.util.ui;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Pair;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Swing pieces shared by the settings and new-project panels.
 */
public final class UIHelper {
  /**
   * Shown, and used to size the box, when a combo box made by
   * createComboboxWithUnavailableDefaultValue has no selection.
   */
  private static final String UNAVAILABLE = "Unavailable";

  private UIHelper() {
  }

  @NotNull
  public static ComboBox createComboboxWithUnavailableDefaultValue() {
    return createCombobox(UNAVAILABLE);
  }

  @NotNull
  public static ComboBox createCombobox(@NotNull final String unavailableText) {
    // The same text both sizes the box and is shown while it is empty. WithDisplayName has a
    // single method, so a lambda can stand in as the default value.
    return createCombobox(unavailableText, () -> unavailableText);
  }

  /**
   * A combo box as wide as the prototype text; items that have a display name show it, and while nothing is selected
   * it shows the default value's display name.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public static ComboBox createCombobox(@NotNull String prototypeText, @NotNull final WithDisplayName defaultValue) {
    ComboBox comboBox = new ComboBox();
    comboBox.setPrototypeDisplayValue(prototypeText);
    comboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, @Nullable Object value, int index, boolean selected, boolean focused) {
        // A null value is the empty selection and shows the default. Values without a display name
        // are passed through unchanged, and DefaultListCellRenderer shows their toString.
        Object shown = value == null ? defaultValue.getDisplayName()
                                     : value instanceof WithDisplayName ? ((WithDisplayName)value).getDisplayName() : value;
        return super.getListCellRendererComponent(list, shown, index, selected, focused);
      }
    });
    return comboBox;
  }

  /** The component stretched across the top, with the spare height left below it. */
  @NotNull
  public static JPanel createGrowingDownPanelWithHorizontallyStretchedComponent(@NotNull JComponent component) {
    JPanel panel = new JPanel(new GridBagLayout());
    // A vertical weight of 0 keeps the component at its preferred height.
    panel.add(component, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    // This filler has a vertical weight of 1, so it takes all the spare height and the component
    // stays pinned to the top.
    panel.add(createEmptyPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                         new Insets(0, 0, 0, 0), 0, 0));
    return panel;
  }

  /** One line per pair: its title on the left, its component stretched on the right. */
  @NotNull
  public static JPanel createTitledLinePanel(@NotNull List<? extends Pair<String, ? extends Component>> titledLines,
                                             int spaceBetweenLines,
                                             int spaceBetweenTitleAndField) {
    JPanel panel = new JPanel(new GridBagLayout());
    int row = 0;
    for (Pair<String, ? extends Component> line : titledLines) {
      // Only lines after the first get a top gap: three lines with a spacing of 5 get top insets
      // of 0, 5 and 5. An empty list gives an empty panel.
      int top = row == 0 ? 0 : spaceBetweenLines;
      // The title column has a horizontal weight of 0, so the field column, with weight 1, takes
      // all the extra width.
      panel.add(new JLabel(line.first), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets(top, 0, 0, spaceBetweenTitleAndField), 0, 0));
      panel.add(line.second, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                    new Insets(top, 0, 0, 0), 0, 0));
      row++;
    }
    return panel;
  }

  @NotNull
  public static JPanel createEmptyPanel() {
    return new JPanel();
  }
}
