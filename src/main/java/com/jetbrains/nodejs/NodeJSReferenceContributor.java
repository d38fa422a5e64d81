/*
 * Attaches references to string literals passed as arguments to a plain, unqualified require(...)
 * call. A literal that does not start with "/" or "." becomes a single NonFileModulePsiReference
 * holding the module name. Any other literal is split into path segments by a FileReferenceSet,
 * with one NodeFileModuleReference per segment, and absolute paths are resolved from the file
 * system root. Two static helpers walk the filename index: processJSModules visits every indexed
 * file whose name ends in ".js", and findNativeJSModuleByName returns one file with a given name,
 * preferring files under the configured NodeJS path.
 */
package com.jetbrains.nodejs;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.nodejs.codeInsight.NodeFileModuleReference;
import com.jetbrains.nodejs.codeInsight.NonFileModulePsiReference;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Contains references resolution logic
 */
public class NodeJSReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(final PsiReferenceRegistrar registrar) {
    // The pattern limits the provider to JSLiteralExpression elements, and the filter below
    // narrows that further to require arguments.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(JSLiteralExpression.class).and(new FilterPattern(new ElementFilter() {
      public boolean isAcceptable(final Object element, final PsiElement context) {
        // Walks literal, then JSArgumentList, then JSCallExpression, so a literal in any argument
        // position qualifies. require('fs') matches, while module.require('fs') fails the
        // qualifier check and foo('fs') fails the name check.
        final PsiElement parent = ((PsiElement) element).getParent();
        if (parent instanceof JSArgumentList) {
          final PsiElement grandParent = parent.getParent();
          if (grandParent instanceof JSCallExpression) {
            final JSExpression expression = ((JSCallExpression)grandParent).getMethodExpression();
            if (expression instanceof JSReferenceExpression && "require".equals(((JSReferenceExpression)expression).getReferencedName())) {
              if (((JSReferenceExpression)expression).getQualifier() == null) {
                return true;
              }
            }
          }
        }
        return false;
      }

      // Class filtering is already done by psiElement(JSLiteralExpression.class), so every class
      // is accepted here.
      public boolean isClassAcceptable(final Class hintClass) {
        return true;
      }
    })), new PsiReferenceProvider() {

      @NotNull
      public PsiReference[] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        // The quotes are stripped, so the literal 'fs' yields fs, which takes the module branch,
        // and './lib/util' yields ./lib/util, which takes the file branch.
        final String nativeModuleName = StringUtil.stripQuotesAroundValue(element.getText());
        // Names not starting with "/" or "." are module names (core modules and packages);
        // anything else is treated as a file path.
        if (!nativeModuleName.startsWith("/") && !nativeModuleName.startsWith(".")) {
          return new PsiReference[]{new NonFileModulePsiReference((JSLiteralExpression)element, nativeModuleName)};
        }
        else {
          // Offset 1 skips the opening quote, so the reference ranges line up with the literal's
          // text inside the element.
          final FileReferenceSet set = new FileReferenceSet(nativeModuleName, element, 1, this, false) {
            @NotNull
            @Override
            public Collection<PsiFileSystemItem> computeDefaultContexts() {
              // For an absolute path, the file system root becomes the only starting directory. On
              // Windows the root is looked up through ManagingFS, and elsewhere through the "/"
              // path. If either lookup returns null, the default contexts are used instead.
              if (isAbsolutePathReference()) {
                final VirtualFile root = SystemInfo.isWindows
                                         ? ManagingFS.getInstance().findRoot("", LocalFileSystem.getInstance())
                                         : LocalFileSystem.getInstance().findFileByPath("/");
                if (root != null) {
                  final PsiDirectory directory = element.getManager().findDirectory(root);
                  if (directory != null) {
                    return Collections.<PsiFileSystemItem>singleton(directory);
                  }
                }
              }
              return super.computeDefaultContexts();
            }

            @Override
            public FileReference createFileReference(final TextRange range, final int index, final String text) {
              // Every path segment gets a NodeFileModuleReference, so resolving each segment
              // follows that class's rules rather than the plain FileReference ones.
              return new NodeFileModuleReference(this, range, index, text);
            }
          };
          // The set holds one reference per path segment, so './lib/util' yields references for
          // ".", "lib" and "util".
          final PsiReference[] references = set.getAllReferences();
          return references;
        }
      }
    });
  }


  /**
   * Works in two passes: it first gathers all distinct filename keys ending in ".js", then hands
   * each file with one of those names in the project's all-scope to the processor. It returns
   * false as soon as the processor returns false, and true once every file has been visited.
   */
  public static boolean processJSModules(final Project project, final Processor<VirtualFile> processor) {
    final FileBasedIndex.ValueProcessor<Void> valueProcessor = new FileBasedIndex.ValueProcessor<Void>() {
      public boolean process(final VirtualFile file, final Void value) {
        return processor.process(file);
      }
    };
    final Set<String> candidates = new THashSet<String>();
    final GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    // The key callback always returns true, so the whole key set is read. The Set also drops
    // duplicate names, so each name is looked up only once.
    FileBasedIndex.getInstance().processAllKeys(FilenameIndex.NAME, new Processor<String>() {
      public boolean process(final String key) {
        if (key.endsWith(".js")) {
          candidates.add(key);
        }
        return true;
      }
    }, project);
    for (final String key : candidates) {
      // A null file filter means files of every name-key match are passed to the adapter, which
      // forwards them to the caller's processor.
      final boolean proceed = FileBasedIndex.getInstance().processValues(FilenameIndex.NAME, key, null, valueProcessor, scope);
      if (!proceed) {
        return false;
      }
    }
    return true;
  }
  /**
   * Finds a file with the specified name, restricted to the configured NodeJS location when that location exists.
   */
  public static VirtualFile findNativeJSModuleByName(final String nodeModuleName, final Project project) {
    // The anonymous processor fills this holder. If no file matches, target.get() returns null.
    final Ref<VirtualFile> target = new Ref<VirtualFile>();
    final FileBasedIndex.ValueProcessor<Void> processor = new FileBasedIndex.ValueProcessor<Void>() {
      // The node path is read once, when the processor is created. Its VirtualFile is resolved
      // lazily on the first visited file, and that lookup is retried on each file while it stays
      // unresolved.
      final String nodePath = NodeJSSupportSettings.getInstance(project).getNodePath();
      VirtualFile nodePathFile;

      public boolean process(final VirtualFile file, final Void value) {
        if (nodePath != null && nodePathFile == null) {
          nodePathFile = LocalFileSystem.getInstance().findFileByPath(nodePath);
        }

        // A file is accepted when no node directory was resolved or when the file lies under that
        // directory. Because strict is false, the directory itself also counts. With /opt/node,
        // the file /opt/node/lib/fs.js is taken, while /home/p/fs.js is skipped. Returning false
        // stops the iteration at the first accepted file.
        if (nodePathFile == null || VfsUtil.isAncestor(nodePathFile, file, false)) {
          target.set(file);
          return false;
        }
        return true;
      }
    };
    final GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    // The return value of processValues is not used; the result comes only from target.
    FileBasedIndex.getInstance().processValues(FilenameIndex.NAME, nodeModuleName, null, processor, scope);
    return target.get();
  }
}
