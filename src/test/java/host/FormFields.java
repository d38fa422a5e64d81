/*
 * Searches a Swing component tree depth first for text fields, and both methods return null when
 * nothing matches.
 */
package host;

import javax.swing.JLabel;
import javax.swing.JTextField;
import java.awt.Component;
import java.awt.Container;

/** Finds the text fields of a form as a user does: the first one, or the one after its label. */
public final class FormFields {
  private FormFields() {
  }

  public static JTextField fieldAfterLabel(Container container, String label) {
    Component[] children = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof JLabel jLabel && label.equals(jLabel.getText())) {
        // The label's next sibling in the same container holds the field, so the label must not be
        // the container's last child.
        return firstTextField(children[i + 1]);
      }
      // Otherwise the search descends into the child first, so a match deep inside an earlier
      // sibling wins over a later label.
      JTextField field = children[i] instanceof Container child ? fieldAfterLabel(child, label) : null;
      if (field != null) {
        return field;
      }
    }
    return null;
  }

  public static JTextField firstTextField(Component component) {
    if (component instanceof JTextField field) {
      return field;
    }
    // A component that is no container has no children, so the loop is empty and the method
    // returns null.
    for (Component child : component instanceof Container container ? container.getComponents() : new Component[0]) {
      JTextField field = firstTextField(child);
      if (field != null) {
        return field;
      }
    }
    return null;
  }
}
