// Stands in for the host IDE's API: hears that remote path mappings may have changed.
package com.intellij.remote;

import com.intellij.util.messages.Topic;

public interface RemoteMappingsListener {
  Topic<RemoteMappingsListener> REMOTE_MAPPINGS_CHANGED = new Topic<>("remote mappings changed", RemoteMappingsListener.class);

  void mappingsChanged();
}
