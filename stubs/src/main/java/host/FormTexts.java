// Stands in for the host IDE: prints the texts a form shows (labels, buttons other than browse buttons, fields, chosen items, tree rows), as a user reads them.
package host;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;
import java.util.stream.IntStream;

public final class FormTexts {
  private FormTexts() {
  }

  public static void print(Component component, String title, PrintStream out) {
    out.println("[" + title + "]");
    print(component, out);
  }

  public static void print(Component component, PrintStream out) {
    if (!component.isVisible()) {
      return;
    }
    Object text = null;
    if (component instanceof JLabel label) {
      text = label.getText();
    }
    else if (component instanceof AbstractButton button && !"...".equals(button.getText())) {
      text = button.getText();
    }
    else if (component instanceof JTextComponent field) {
      text = field.getText();
    }
    else if (component instanceof JComboBox<?> comboBox && !comboBox.isEditable()) {
      text = comboBox.getSelectedItem();
    }
    else if (component instanceof JTree tree) {
      // each row indented by its depth
      text = String.join("\n  ", IntStream.range(0, tree.getRowCount())
        .mapToObj(row -> "  ".repeat(tree.getPathForRow(row).getPathCount() - 1) + tree.getPathForRow(row).getLastPathComponent()).toList());
    }
    if (text != null && !text.toString().isBlank()) {
      out.println("  " + text.toString().trim());
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        print(child, out);
      }
    }
  }
}
