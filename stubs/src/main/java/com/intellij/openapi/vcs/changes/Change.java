// Stands in for the host IDE's API: a change of a file under version control, before and after.
package com.intellij.openapi.vcs.changes;

public class Change {
  private final ContentRevision myBefore;
  private final ContentRevision myAfter;

  public Change(ContentRevision before, ContentRevision after) {
    myBefore = before;
    myAfter = after;
  }

  public ContentRevision getBeforeRevision() {
    return myBefore;
  }

  public ContentRevision getAfterRevision() {
    return myAfter;
  }
}
