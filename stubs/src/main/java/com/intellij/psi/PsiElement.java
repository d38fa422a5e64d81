// Stands in for the host IDE's API: an element of a file's syntax tree; a file read from disk has no tree here, only its text.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  PsiFile getContainingFile();

  Language getLanguage();

  default PsiElement getParent() {
    return null;
  }

  default PsiElement[] getChildren() {
    return EMPTY_ARRAY;
  }

  default ASTNode getNode() {
    return null;
  }

  default String getText() {
    return "";
  }

  default int getTextLength() {
    return getText().length();
  }

  default boolean isValid() {
    return true;
  }

  default boolean isPhysical() {
    return true;
  }

  /** The user data of elements that keep none of their own. */
  Map<PsiElement, Map<Key<?>, Object>> USER_DATA = Collections.synchronizedMap(new WeakHashMap<>());

  @Override
  @SuppressWarnings("unchecked")
  default <T> T getUserData(Key<T> key) {
    Map<Key<?>, Object> data = USER_DATA.get(this);
    return data == null ? null : (T)data.get(key);
  }

  @Override
  default <T> void putUserData(Key<T> key, T value) {
    USER_DATA.computeIfAbsent(this, e -> new HashMap<>()).put(key, value);
  }
}
