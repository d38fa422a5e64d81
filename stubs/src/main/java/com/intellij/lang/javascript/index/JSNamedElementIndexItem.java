// Stands in for the host IDE's API: what the index keeps of a declaration: its name, its access and where it starts.
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

public class JSNamedElementIndexItem {
  private final String myName;
  private final JSAttributeList.AccessType myAccessType;
  private final int myOffset;

  public JSNamedElementIndexItem(String name, JSAttributeList.AccessType accessType, int offset) {
    myName = name;
    myAccessType = accessType;
    myOffset = offset;
  }

  public String getName() {
    return myName;
  }

  public JSAttributeList.AccessType getAccessType() {
    return myAccessType;
  }

  public int getOffset() {
    return myOffset;
  }
}
