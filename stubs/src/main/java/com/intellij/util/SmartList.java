// Stands in for the host IDE's API: a list (the host's is small for one element).
package com.intellij.util;

import java.util.ArrayList;

public class SmartList<E> extends ArrayList<E> {
}
