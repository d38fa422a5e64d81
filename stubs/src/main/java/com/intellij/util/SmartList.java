// Stands in for the host IDE's API: a list that is small most of the time.
package com.intellij.util;

import java.util.ArrayList;

public class SmartList<E> extends ArrayList<E> {
}
