// Stands in for the host IDE's API: a language, known by its id.
package com.intellij.lang;

public class Language {
  public static final Language ANY = new Language("");

  private final String myId;

  public Language(String id) {
    myId = id;
  }

  public String getID() {
    return myId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Language language && language.myId.equals(myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return "Language: " + myId;
  }
}
