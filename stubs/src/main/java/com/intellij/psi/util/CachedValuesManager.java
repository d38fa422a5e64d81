// Stands in for the host IDE's API: keeps computed values in their holder until a file they depend on changes.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiFile;

import java.util.Arrays;

public final class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();

  public static CachedValuesManager getManager(Project project) {
    return INSTANCE;
  }

  public <T> T getCachedValue(UserDataHolder holder, Key<CachedValue<T>> key, CachedValueProvider<T> provider, boolean trackValue) {
    CachedValue<T> cached = holder.getUserData(key);
    if (cached instanceof Computed<T> computed && computed.isUpToDate()) {
      return computed.getValue();
    }
    CachedValueProvider.Result<T> result = provider.compute();
    Computed<T> computed = new Computed<>(result.getValue(), result.getDependencyItems());
    holder.putUserData(key, computed);
    return computed.getValue();
  }

  private static final class Computed<T> implements CachedValue<T> {
    private final T myValue;
    private final Object[] myDependencies;
    private final long[] myStamps;

    Computed(T value, Object[] dependencies) {
      myValue = value;
      myDependencies = dependencies;
      myStamps = stamps(dependencies);
    }

    @Override
    public T getValue() {
      return myValue;
    }

    boolean isUpToDate() {
      return Arrays.equals(myStamps, stamps(myDependencies));
    }

    /**
     * Only PsiFile dependencies are watched, by modification stamp; any other, such as a
     * ModificationTracker that IntelliJ would follow, counts as 0 and never expires the value.
     */
    private static long[] stamps(Object[] dependencies) {
      return Arrays.stream(dependencies).mapToLong(d -> d instanceof PsiFile file ? file.getModificationStamp() : 0).toArray();
    }
  }
}
