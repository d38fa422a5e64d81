/*
 * Declares the Node.js-specific event fields added to run-configuration usage statistics and
 * supplies their values. The values are computed by NodeJsRunConfigurationFus for Node.js
 * configurations, and every other configuration type adds nothing.
 */
package com.jetbrains.nodejs.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import com.jetbrains.nodejs.run.NodeJsRunConfigurationFus;
import com.jetbrains.nodejs.run.NodeJsRunFileType;

import java.util.List;

/**
 * Adds the Node.js fields to the usage statistics that the host collects for run configurations.
 */
public class NodeRunConfigurationTypeCollectorExtension {
  /**
   * The string names are the keys written to the event log. Renaming one changes what the
   * collected data is recorded under.
   */
  public static final EventField<NodeJsRunFileType> FILE_TYPE = EventFields.Enum("file_type", NodeJsRunFileType.class);
  public static final EventField<NodeJsRunConfiguration.TypeScriptLoader> TYPESCRIPT_LOADER =
    EventFields.Enum("typescript_loader", NodeJsRunConfiguration.TypeScriptLoader.class);
  public static final EventField<Boolean> IS_SCRATCH = EventFields.Boolean("is_scratch");
  public static final EventField<Integer> NODE_VERSION_MAJOR = EventFields.Int("node_version_major");

  public List<EventPair<?>> getAdditionalUsageData(RunConfiguration configuration) {
    // For any other configuration this returns an empty immutable list, so callers must not add to
    // the result.
    return configuration instanceof NodeJsRunConfiguration nodeConfiguration
           ? NodeJsRunConfigurationFus.getAdditionalUsageData(nodeConfiguration)
           : List.of();
  }
}
