/*
 * Parses a package version string into leading integer components plus an optional pre-release
 * label and label number, and orders versions so that higher ones come first. createFromRawVersion
 * is the only way to build an instance. compareTo defines the order, while equals and hashCode
 * look only at the raw string. The select-by-default flag is the one mutable field; callers set
 * it, and it is read when a default is picked.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.intellij.util.ObjectUtils;
import com.jetbrains.nodejs.util.ui.WithDisplayName;

import gnu.trove.TIntArrayList;

import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageVersion implements Comparable<NodePackageVersion>, WithDisplayName {
  private final String myRawVersion;
  private final TIntArrayList myVersionComponents;
  private final String myLabel;
  /**
   * -1 when the label has no trailing number.
   */
  private final int myLabelVersion;

  private boolean mySelectByDefault;

  @SuppressWarnings("ConstantConditions")
  private NodePackageVersion(@NotNull String rawVersion,
                             @NotNull TIntArrayList versionComponents,
                             @Nullable String label, @Nullable Integer labelVersion) {
    // A label number with no label has no meaning in compareTo, so it is rejected.
    if (label == null && labelVersion != null) {
      throw new IllegalArgumentException("labelVersion can not be not-null when label is null");
    }
    myRawVersion = rawVersion;
    myVersionComponents = versionComponents;
    myLabel = label;
    myLabelVersion = ObjectUtils.notNull(labelVersion, -1);
    mySelectByDefault = false;
  }

  public boolean isStable() {
    return myLabel == null;
  }

  @Nullable
  private static Integer toInteger(@NotNull String str) {
    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public void setSelectedByDefault(boolean selectedByDefault) {
    mySelectByDefault = selectedByDefault;
  }

  public boolean isSelectByDefault() {
    return mySelectByDefault;
  }

  @NotNull
  public String getRawVersion() {
    //noinspection ConstantConditions
    return myRawVersion;
  }

  @NotNull
  public TIntArrayList getVersionComponents() {
    return myVersionComponents;
  }

  @Override
  public String toString() {
    return "(rawVersion: '" + myRawVersion + "', " +
           "integerComponents: " + myVersionComponents + ", " +
           "label: " + myLabel + ", " +
           "labelVersion: " + myLabelVersion + ", " +
           "selectedByDefault: " + mySelectByDefault + ")";
  }

  @Override
  public int compareTo(@NotNull NodePackageVersion other) {
    // A negative result means this sorts before other, so higher versions come first: 4.17 against
    // 4.16 gives 16 - 17 = -1.
    final int minSize = Math.min(myVersionComponents.size(), other.myVersionComponents.size());
    for (int i = 0; i < minSize; i++) {
      final int thisV = myVersionComponents.get(i);
      final int otherV = other.myVersionComponents.get(i);
      if (thisV != otherV) {
        return otherV - thisV;
      }
    }

    // With an equal shared prefix but different lengths, a stable version sorts before a labeled
    // one. Otherwise the longer one comes first, e.g. 1.2.1 before 1.2.
    final int sizeDiff = other.myVersionComponents.size() - myVersionComponents.size();
    if (sizeDiff != 0) {
      if (myLabel != null) {
        if (other.myLabel != null) {
          return sizeDiff;
        }
        else {
          return 1;
        }
      }
      else if (other.myLabel != null) {
        return -1;
      }
      else {
        return sizeDiff;
      }
    }

    // With the same components, stable sorts before labeled.
    if (myLabel == null) {
      if (other.myLabel == null) {
        return 0;
      }
      return -1;
    }

    if (other.myLabel == null) {
      return 1;
    }

    // Labels compare in reverse string order, then the higher label number comes first, with a
    // missing number counted as -1.
    final int cmp = other.myLabel.compareTo(myLabel);
    if (cmp != 0) {
      return cmp;
    }

    return other.myLabelVersion - myLabelVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodePackageVersion that = (NodePackageVersion)o;

    // Equality uses only the raw string, so '1' and '1.x', which compareTo ranks equal, are still
    // unequal here.
    if (!myRawVersion.equals(that.myRawVersion)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myRawVersion.hashCode();
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  public static NodePackageVersion createFromRawVersion(@NotNull String version) {
    // Dot-separated tokens that parse as int become components until the first one that does not.
    // That token and all after it are rejoined with dots into the buffer. Example: '1.2.3-rc.2'
    // gives components [1, 2] and buffer '3-rc.2'.
    StringTokenizer tokenizer = new StringTokenizer(version, ".", false);
    TIntArrayList versionComponents = new TIntArrayList();
    StringBuilder nonDigitBuffer = new StringBuilder();
    boolean digits = true;
    while (tokenizer.hasMoreElements()) {
      String token = tokenizer.nextToken();
      Integer intComp = toInteger(token);
      if (intComp != null && digits) {
        versionComponents.add(intComp);
      }
      else {
        digits = false;
        if (nonDigitBuffer.length() > 0) {
          nonDigitBuffer.append(".");
        }
        nonDigitBuffer.append(token);
      }
    }

    String label = null;
    Integer labelVersion = null;
    if (nonDigitBuffer.length() > 0) {
      // The buffer's leading digits become one more component, its trailing digits the label
      // number, and the middle the label: '3-rc.2' adds 3, label '-rc.', number 2.
      StringBuilder prefixDigits = new StringBuilder();
      StringBuilder suffixDigits = new StringBuilder();
      int i;
      for (i = 0; i < nonDigitBuffer.length(); i++) {
        if (!Character.isDigit(nonDigitBuffer.charAt(i))) {
          break;
        }
        prefixDigits.append(nonDigitBuffer.charAt(i));
      }
      int j;
      for (j = nonDigitBuffer.length() - 1; j >= 0; j--) {
        if (!Character.isDigit(nonDigitBuffer.charAt(j))){
          break;
        }
        suffixDigits.insert(0, nonDigitBuffer.charAt(j));
      }

      // The label is kept only when the middle spans two or more characters. For '1.2.3a', i = j =
      // 1, so no label is set and the 3 is not added, leaving a stable [1, 2].
      if (i < j) {
        label = nonDigitBuffer.substring(i, j + 1);
        Integer prefix = toInteger(prefixDigits.toString());
        if (prefix != null) {
          versionComponents.add(prefix);
        }
        // An empty suffix parses to null, which the constructor stores as -1.
        labelVersion = toInteger(suffixDigits.toString());
      }
    }
    return new NodePackageVersion(version, versionComponents, label, labelVersion);
  }

  @Override
  public String getDisplayName() {
    return getRawVersion();
  }
}
