package com.jetbrains.nodejs.util.ui;

/**
 * A value that a combo box made by {@link UIHelper} shows by its display name.
 */
public interface WithDisplayName {
  /**
   * The text the combo box shows for this value.
   */
  String getDisplayName();
}
