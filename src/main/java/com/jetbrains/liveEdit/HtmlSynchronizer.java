/*
 * Turns PSI edits in HTML files into live updates sent through ApplicationInspector. schedule
 * climbs from each edited element to the nearest owning tag or attribute and records a Change. It
 * merges that Change with pending ones, so a whole-tag change absorbs changes inside it. Character
 * data added to a document without a root tag instead marks the file for a full reload.
 * flushSyncTask drains both queues into one Runnable that pushes outer HTML or attribute values,
 * or reloads the page for body, head-role tags and marked files. An ElementState kept in user data
 * widens later merges to the parent tag.
 */
package com.jetbrains.liveEdit;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.AstBufferUtil;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.liveEdit.highlighting.ElementHighlighter;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlSynchronizer extends PsiSynchronizer {
  private static final Logger LOG = Logger.getInstance(HtmlSynchronizer.class);

  enum ElementState {NEW, MODIFIED}

  /**
   * Holds NEW or MODIFIED on a tag or attribute; mergeOrAddChangeSet widens a marked tag's change
   * to its parent, and getOuterHtml clears the mark on each attribute it writes.
   */
  static final Key<ElementState> ELEMENT_STATE_KEY = Key.create("le_isNew");

  /**
   * One pending update: the whole tag when attribute is null, otherwise just that attribute.
   * Fields are mutable so a merge can widen an entry in place.
   */
  private static final class Change {
    @NotNull
    XmlTag tag;
    @Nullable
    XmlAttribute attribute;

    Change(@NotNull XmlTag tag, @Nullable XmlAttribute attribute) {
      this.attribute = attribute;
      this.tag = tag;
    }
  }

  private final ApplicationInspector dom;

  /**
   * Pending changes in scheduling order. Entries are set to null rather than removed so loop
   * indices in mergeOrAddChangeSet stay valid, and every reader skips nulls.
   */
  private final List<Change> changes = new ArrayList<>();
  /**
   * Files whose page must be reloaded as a whole; flushSyncTask drops their queued changes since
   * the reload supersedes them.
   */
  private final Set<PsiFile> changedFiles = new THashSet<>();

  private final ElementHighlighter elementHighlighter;

  public HtmlSynchronizer(ApplicationInspector dom) {
    this.dom = dom;
    elementHighlighter = ElementHighlighter.getInstance();
  }

  @Override
  public boolean canHandle(@NotNull FileType fileType) {
    return fileType == HtmlFileType.INSTANCE;
  }

  /**
   * Returns false when the edit is ignored, and true once it has been passed to
   * mergeOrAddChangeSet, whether or not that added an entry. The loop climbs from parent until it
   * meets a tag, text, attribute, comment, embedded script or the file, and each case settles
   * which tag and attribute to sync.
   */
  @Override
  public boolean schedule(int changeType, @NotNull PsiElement child, @NotNull PsiElement parent, @NotNull PsiFile file) {
    PsiElement changedParent = parent;
    @Nullable XmlTag changedTag;
    @Nullable XmlAttribute changedAttribute = null;
    while (true) {
      if (changedParent instanceof XmlTag) {
        // Whitespace edits and tags that currently have a parse error child are skipped, so
        // half-typed markup is not sent.
        if (child instanceof PsiWhiteSpace || PsiUtilCore.hasErrorElementChild(changedParent)) {
          return false;
        }

        switch (changeType) {
          // For change type 0 an attribute child is marked NEW, and it is synced only once its
          // value exists, is non-empty and has no errors.
          case 0:
            if (child instanceof XmlAttribute) {
              XmlAttribute attribute = (XmlAttribute)child;
              ELEMENT_STATE_KEY.set(attribute, ElementState.NEW);
              XmlAttributeValue valueElement = attribute.getValueElement();
              if (valueElement == null || valueElement.getTextLength() == 0 || PsiUtilCore.hasErrorElementChild(valueElement)) {
                return false;
              }
            }
            break;

          // For change type 2 a child with errors is skipped. A plain tag is marked NEW so later
          // edits inside it widen to its parent, while body and head-role tags stay unmarked; the
          // dry run only checks the name.
          case 2:
            if (PsiUtilCore.hasErrorElementChild(child)) {
              if (child instanceof XmlTag && !reloadPageIfNeed((XmlTag)child, true)) {
                ELEMENT_STATE_KEY.set(child, ElementState.NEW);
              }
              return false;
            }
            break;

          case 3:
            if (PsiUtilCore.hasErrorElementChild(child)) {
              return false;
            }
            break;

          default:
        }
        changedTag = (XmlTag)changedParent;
        break;
      }
      else if (changedParent instanceof XmlText) {
        changedTag = ((XmlText)changedParent).getParentTag();
        break;
      }
      else if (changedParent instanceof XmlAttribute) {
        changedAttribute = (XmlAttribute)changedParent;
        // Attributes named in CssSelectorCreator.REF_ATTRIBUTES are marked MODIFIED; getOuterHtml
        // clears the mark when it writes the attribute.
        if (ArrayUtil.contains(changedAttribute.getName(), CssSelectorCreator.REF_ATTRIBUTES)) {
          ELEMENT_STATE_KEY.set(changedAttribute, ElementState.MODIFIED);
        }
        changedTag = changedAttribute.getParent();
        break;
      }
      else if (changedParent instanceof XmlComment) {
        return false;
      }
      else if (changedParent instanceof JSEmbeddedContent) {
        PsiElement grandParent = changedParent.getParent();
        if (grandParent instanceof XmlTag) {
          changedTag = (XmlTag)grandParent;
        }
        else if (grandParent instanceof XmlDocument) {
          changedTag = ((XmlDocument)grandParent).getRootTag();
          if (changedTag == null) {
            return false;
          }
        }
        else {
          //noinspection ConstantConditions
          changedAttribute = (XmlAttribute)grandParent.getParent();
          assert changedAttribute != null;
          changedTag = changedAttribute.getParent();
          LOG.assertTrue(changedTag != null);
        }
        break;
      }
      else if (changedParent instanceof PsiFile || changedParent == null) {
        if (parent instanceof XmlDocument) {
          changedTag = ((XmlDocument)parent).getRootTag();
          if (child instanceof XmlToken && ((XmlToken)child).getTokenType() == XmlTokenType.XML_DATA_CHARACTERS) {
            if (changedTag == null) {
              return changedFiles.add(file);
            }
            return false;
          }

          if (changedTag == null) {
            return false;
          }
          else {
            break;
          }
        }
        else {
          LOG.warn("unsupported parent " + changedParent);
          return false;
        }
      }
      changedParent = changedParent.getParent();
    }

    // Text or an attribute without an owning tag leaves nothing to sync.
    if (changedTag == null) {
      return false;
    }

    mergeOrAddChangeSet(changedTag, changedAttribute, changedParent);
    return true;
  }

  /**
   * A tag marked NEW or MODIFIED has its mark cleared, and its parent tag is synced in its place.
   * Example: typing inside a freshly inserted <li> yields a change on the enclosing <ul>.
   */
  private boolean mergeOrAddChangeSet(@NotNull XmlTag changedTag, @Nullable XmlAttribute changedAttribute, PsiElement changedParent) {
    if (!isElementNotChanged(changedTag)) {
      clearElementState(changedTag);

      XmlTag parentTag = changedTag.getParentTag();
      if (parentTag != null) {
        changedTag = parentTag;
      }
    }

    // Only entries present before this call are scanned, so an entry appended inside the loop is
    // never revisited.
    int oldSize = changes.size();
    for (int i = 0; i < oldSize; i++) {
      Change set = changes.get(i);
      if (set == null) {
        continue;
      }

      // Same tag: a pending whole-tag entry already covers the edit. A whole-tag edit upgrades a
      // pending attribute entry and nulls later entries inside the tag.
      if (set.tag == changedTag) {
        if (set.attribute == null) {
          return false;
        }
        else if (changedAttribute == null) {
          set.attribute = null;
          removeIfChildOrAttributeOnly(changedTag, i, oldSize);
          return false;
        }
        else {
          // Different attributes of one tag stay separate entries, and a repeated attribute is not
          // queued twice.
          if (!changedAttribute.equals(set.attribute)) {
            changes.add(new Change(changedTag, changedAttribute));
          }
          return true;
        }
      }

      // A pending whole-tag entry that strictly contains changedParent already covers this edit.
      if (set.attribute == null && PsiTreeUtil.isAncestor(set.tag, changedParent, true)) {
        return false;
      }

      // A whole-tag edit of a strict ancestor takes over this entry, and later entries inside it
      // are nulled.
      if (changedAttribute == null && PsiTreeUtil.isAncestor(changedTag, set.tag, true)) {
        set.tag = changedTag;
        set.attribute = null;
        removeIfChildOrAttributeOnly(changedTag, i, oldSize);
        return false;
      }
    }

    changes.add(new Change(changedTag, changedAttribute));
    return true;
  }

  /**
   * Nulls entries at indices min+1 through max-1 whose tag is changedTag or lies inside it,
   * keeping the merged entry at min. Example: min 1, max 4 checks indices 3 and 2.
   */
  private void removeIfChildOrAttributeOnly(XmlTag changedTag, int min, int max) {
    for (int i = max - 1; i > min; i--) {
      Change set = changes.get(i);
      if (set != null && PsiTreeUtil.isAncestor(changedTag, set.tag, false)) {
        changes.set(i, null);
      }
    }
  }

  /**
   * Returns null when both queues are empty. The queues are cleared here, before the task runs, so
   * later edits start a new batch. The task syncs changes first, then reloads files with upload
   * true.
   */
  @Nullable
  @Override
  public Runnable flushSyncTask() {
    if (changes.isEmpty() && changedFiles.isEmpty()) {
      return null;
    }

    Change[] sets = changes.isEmpty() ? null : changes.toArray(new Change[0]);
    if (sets != null) {
      changes.clear();
    }

    // Changes in a file that will be reloaded as a whole are dropped, since the reload replaces
    // them.
    if (sets != null && !changedFiles.isEmpty()) {
      for (int i = 0, length = sets.length; i < length; i++) {
        Change set = sets[i];
        if (set != null && changedFiles.contains(set.tag.getContainingFile())) {
          sets[i] = null;
        }
      }
    }

    PsiFile[] files = changedFiles.isEmpty() ? null : changedFiles.toArray(PsiFile.EMPTY_ARRAY);
    if (files != null) {
      changedFiles.clear();
    }

    return () -> {
      if (sets != null) {
        for (Change set : sets) {
          if (set != null) {
            sync(set.tag, set.attribute);
          }
        }
      }

      if (files != null) {
        for (PsiFile file : files) {
          if (file instanceof XmlFile) {
            reloadPage((XmlFile)file, true);
          }
        }
      }
    };
  }

  /**
   * A title tag sends its text as the title property, and body and head-role tags trigger a reload
   * instead. A null attribute sends the tag's outer HTML; otherwise the attribute's display value
   * is sent. Invalid tags, attributes with errors and null display values send nothing.
   */
  private void sync(@NotNull XmlTag tag, @Nullable XmlAttribute attribute) {
    CssSelectorCreator selectorCreator;
    CharSequence value;
    String name;

    // The read action is released in finally on every path, including the early returns, before
    // any update is sent.
    AccessToken token = ReadAction.start();
    try {
      if (tag.isValid()) {
        if (tag.getName().equalsIgnoreCase("title")) {
          selectorCreator = CssSelectorCreator.createForTitle();
          value = tag.getValue().getText();
          name = "title";
        }
        else if (reloadPageIfNeed(tag, false)) {
          return;
        }
        else if (attribute == null) {
          selectorCreator = new CssSelectorCreator().create(tag);
          value = getOuterHtml(tag);
          name = null;
        }
        else if (PsiTreeUtil.hasErrorElements(attribute)) {
          return;
        }
        else {
          value = attribute.getDisplayValue();
          if (value == null) {
            return;
          }

          selectorCreator = new CssSelectorCreator().create(attribute, tag);
          name = attribute.getName();
        }
      }
      else {
        return;
      }
    }
    finally {
      token.finish();
    }

    // Any element highlight is hidden until the element changes, except for title updates.
    if (name == null || !name.equals("title")) {
      elementHighlighter.hideAndIgnoreHighlightUntilElementChanged();
    }

    // A null name means a whole-tag update through the shared ApplicationInspector instance; named
    // values go through dom as a non-style property.
    if (name == null) {
      ApplicationInspector.getInstance()
        .setOuterHtml(tag.getProject(), selectorCreator.getSelector(), selectorCreator.selectorSubject(), value);
    }
    else {
      setProperty(tag.getProject(), selectorCreator, name, value, false);
    }
  }

  private void setProperty(Project project, CssSelectorCreator selectorCreator, CharSequence name, CharSequence value, boolean isStyle) {
    dom.setProperty(project, selectorCreator.getSelector(), selectorCreator.selectorSubject(), name, value, isStyle);
  }

  /**
   * Serialises element while rewriting attributes. Tags with a parse error child are left out
   * whole, and so are attributes without a non-empty, error-free value. Each kept attribute is
   * written as name, '=', the opening delimiter character if any, the display value and that same
   * character again, e.g. class="a b", or class=a when unquoted.
   */
  private static CharSequence getOuterHtml(PsiElement element) {
    return new AstBufferUtil.BufferVisitor(element, false, true) {
      private void getChars(String s) {
        assert buffer != null;
        CharArrayUtil.getChars(s, buffer, end);
        end += s.length();
      }

      private void appendAttributeDelimiter(@Nullable ASTNode begin) {
        if (begin != null) {
          assert buffer != null;
          // Only the first character of the opening delimiter is copied, and that same character
          // also closes the value.
          buffer[end] = begin.getChars().charAt(0);
          end++;
        }
      }

      @Override
      public void visitComposite(CompositeElement composite) {
        if (!(composite instanceof XmlAttribute)) {
          if (!(composite instanceof XmlTag) || !PsiUtilCore.hasErrorElementChild((XmlTag)composite)) {
            super.visitComposite(composite);
            return;
          }

          return;
        }

        XmlAttribute attribute = (XmlAttribute)composite;
        XmlAttributeValue valueElement = attribute.getValueElement();
        if (valueElement == null || PsiUtilCore.hasErrorElementChild(valueElement) || valueElement.getTextLength() <= 0) {
          return;
        }

        getChars(attribute.getName());

        ASTNode begin = valueElement.getNode().findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER);

        assert buffer != null;
        buffer[end] = '=';
        end++;

        appendAttributeDelimiter(begin);
        getChars(attribute.getDisplayValue());
        appendAttributeDelimiter(begin);

        // Writing the attribute into outer HTML consumes its NEW or MODIFIED mark.
        HtmlSynchronizer.clearElementState(attribute);
      }
    }.createCharSequence();
  }

  /**
   * Unchanged means no ElementState was set, or the state has since been cleared.
   */
  static boolean isElementNotChanged(XmlElement element) {
    return element.getUserData(ELEMENT_STATE_KEY) == null;
  }

  static void clearElementState(XmlElement element) {
    element.putUserData(ELEMENT_STATE_KEY, null);
  }

  // dryRun - only check if can be handled
  private static boolean reloadPageIfNeed(XmlTag tag, boolean dryRun) {
    // Returns true for body and head-role tags, which are handled by a reload instead of patching.
    // Unless dryRun, body reloads its page on the EDT and a head-role tag reloads the whole file
    // without upload. Neither reload happens while the tag has errors.
    if (tag.getName().equals("body")) {
      if (!dryRun && !PsiTreeUtil.hasErrorElements(tag)) {
        AppUIUtil.invokeOnEdt(PageReloader.createReloadBelongsToProject(tag, false));
      }
      return true;
    }
    else if (PsiUtil.isTagHeadRole(tag)) {
      if (!dryRun && !PsiTreeUtil.hasErrorElements(tag)) {
        reloadPage((XmlFile)tag.getContainingFile(), false);
      }
      return true;
    }
    return false;
  }

  private static void reloadPage(@NotNull XmlFile file, boolean upload) {
    // Picks the tag to reload relative to: the first child of body, or, without body, the first
    // non-head-role child of the root. The selector is built under a read action while the reload
    // is posted to the EDT. With no candidate the whole file is reloaded.
    ApplicationManager.getApplication().runReadAction(() -> {
      XmlTag tag = file.getRootTag();
      XmlTag selectorTag = null;
      if (tag != null) {
        XmlTag bodyTag = tag.findFirstSubTag("body");
        if (bodyTag == null) {
          for (XmlTag subTag : tag.getSubTags()) {
            if (!PsiUtil.isTagHeadRole(subTag)) {
              selectorTag = subTag;
              break;
            }
          }
        }
        else {
          XmlTag[] subTags = bodyTag.getSubTags();
          if (subTags.length > 0) {
            selectorTag = subTags[0];
          }
        }
      }

      Runnable runnable;
      if (selectorTag == null) {
        runnable = PageReloader.createReloadBelongsToProject(file, upload);
      }
      else {
        runnable = PageReloader.createReloadBelongsToProject(selectorTag, new CssSelectorCreator().create(selectorTag).getSelector(), upload);
      }

      AppUIUtil.invokeOnEdt(runnable);
    });
  }

  @Override
  public void reload(@NotNull VirtualFile file, @NotNull Project project) {
    // Non-XML PSI files are ignored; XML files reload with upload true.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile instanceof XmlFile) {
      reloadPage((XmlFile)psiFile, true);
    }
  }
}
