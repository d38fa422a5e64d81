/*
 * Callback interface notified with the new path settings when Node.js settings change.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodePathSettings;

import org.jetbrains.annotations.NotNull;

public interface NodeSettingsListener {

  void nodeSettingsUpdated(@NotNull NodePathSettings settings);
}
