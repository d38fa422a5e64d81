/*
 * Builds a tree of named buckets from the top-level assignments in a nodeunit file whose targets
 * start with exports or module.exports. Each target chain, such as exports.group.test, becomes a
 * path under the root bucket. Any object literal on the right-hand side adds nested buckets for
 * its named properties, recursively. Statements are handled in the order JsUtils lists them.
 * Because findOrCreateBucket creates only the last name of a chain, an assignment like exports.a.b
 * is kept only if a bucket for a was already made by an earlier statement.
 */
package com.jetbrains.nodejs.nodeunit.structure;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeunitFileStructureBuilder {
  private static final NodeunitFileStructureBuilder INSTANCE = new NodeunitFileStructureBuilder();

  @NotNull
  public NodeunitFileStructure build(@NotNull JSFile jsFile) {
    List<JSElement> jsElements = JsUtils.listJsElementsInExecutionOrder(jsFile);
    // The root stands for the exports object itself and has no navigation target.
    Bucket rootBucket = new Bucket(null, "root", null);
    for (JSElement jsElement : jsElements) {
      // Only expression statements that are assignments to a definition target are used; every
      // other statement is skipped.
      if (jsElement instanceof JSExpressionStatement) {
        JSExpressionStatement expressionStatement = (JSExpressionStatement) jsElement;
        JSExpression inner = expressionStatement.getExpression();
        if (inner instanceof JSAssignmentExpression) {
          JSAssignmentExpression assignmentExpression = (JSAssignmentExpression) inner;
          JSExpression leftOperand = assignmentExpression.getLOperand();
          if (leftOperand instanceof JSDefinitionExpression) {
            JSDefinitionExpression definitionExpression = (JSDefinitionExpression) leftOperand;
            Bucket bucket = findBucket(rootBucket, definitionExpression);
            if (bucket != null) {
              JSExpression rightOperand = assignmentExpression.getROperand();
              fill(bucket, rightOperand);
            }
          }
        }
      }
    }

    return new NodeunitFileStructure(rootBucket);
  }

  /**
   * For an object literal, each property that has a name element becomes a child bucket, and its
   * value is filled in turn. For example, exports.g = { t1: function(){} } gives g with child t1.
   * Quotes are stripped, so 't1' and t1 map to the same key. Any other expression, including a
   * function, adds nothing.
   */
  private static void fill(@NotNull final Bucket bucket, JSExpression expr) {
    if (expr instanceof JSObjectLiteralExpression) {
      JSObjectLiteralExpression objectLiteral = (JSObjectLiteralExpression) expr;
      JSProperty[] properties = JsUtils.getProperties(objectLiteral);
      for (JSProperty property : properties) {
        PsiElement propertyNamePsiElement = JsUtils.getPropertyNamePsiElement(property);
        if (propertyNamePsiElement != null) {
          String name = StringUtil.stripQuotesAroundValue(propertyNamePsiElement.getText());
          // The property's name element is stored as the target, so navigation lands on the test
          // or group name.
          Bucket child = new Bucket(bucket, name, propertyNamePsiElement);
          bucket.addChild(child);
          fill(child, property.getValue());
        }
      }
    } else if (expr instanceof JSFunctionExpression) {
      JSFunctionExpression testFuncExpr = (JSFunctionExpression) expr;

    }
  }

  @Nullable
  private static Bucket findBucket(@NotNull Bucket root, @NotNull JSDefinitionExpression definitionExpression) {
    JSExpression startExpression = definitionExpression.getExpression();
    if (startExpression == null) {
      return null;
    }
    // Walks from the rightmost access toward its qualifiers, collecting names.
    // module.exports.g['t'] yields [t, g, exports, module], which is reversed below.
    List<String> refNameChain = ContainerUtil.newArrayList();
    {
      JSExpression expression = startExpression;
      while (expression != null) {
        JSExpression parent = null;
        if (expression instanceof JSReferenceExpression) {
          JSReferenceExpression referenceExpression = (JSReferenceExpression) expression;
          parent = referenceExpression.getQualifier();
          refNameChain.add(referenceExpression.getReferencedName());
        } else if (expression instanceof JSIndexedPropertyAccessExpression) {
          JSIndexedPropertyAccessExpression propertyAccessExpression = (JSIndexedPropertyAccessExpression) expression;
          String indexStr = JsUtils.extractStringValue(propertyAccessExpression.getIndexExpression());
          parent = propertyAccessExpression.getQualifier();
          // An index with no string value, or with no qualifier, adds no name, but the walk still
          // moves on to the qualifier.
          if (parent != null && indexStr != null) {
            refNameChain.add(indexStr);
          }
        }
        expression = parent;
      }
    }
    Collections.reverse(refNameChain);

    // A null result means the target does not start with exports, so the assignment is ignored.
    List<String> usefulRefChain = removeExportsPrefix(refNameChain);
    if (usefulRefChain == null) {
      return null;
    }

    PsiElement navigateToElement = getNavigateToElement(startExpression);
    Bucket bucket = findOrCreateBucket(root, usefulRefChain, navigateToElement);
    return bucket;
  }

  @Nullable
  private static Bucket findOrCreateBucket(@NotNull Bucket root, @NotNull List<String> names, @NotNull PsiElement navigateTo) {
    Bucket current = root;
    for (int i = 0; i < names.size() - 1; ++i) {
      String name = names.get(i);
      Bucket next = current.getChild(name);
      if (next == null) {
        return null;
      }
      current = next;
    }
    if (names.size() > 0) {
      String name = names.get(names.size() - 1);
      Bucket leaf = new Bucket(current, name, navigateTo);
      current.addChild(leaf);
      current = leaf;
    }
    return current;
  }

  @NotNull
  private static PsiElement getNavigateToElement(@NotNull JSExpression expression) {
    PsiElement nameElement = null;
    if (expression instanceof JSReferenceExpression) {
      JSReferenceExpression jsReferenceExpression = (JSReferenceExpression) expression;
      nameElement = jsReferenceExpression.getReferenceNameElement();
    } else if (expression instanceof JSIndexedPropertyAccessExpression) {
      JSIndexedPropertyAccessExpression propertyAccessExpression = (JSIndexedPropertyAccessExpression) expression;
      nameElement = propertyAccessExpression.getIndexExpression();
    }
    return ObjectUtils.notNull(nameElement, expression);
  }

  @Nullable
  private static List<String> removeExportsPrefix(@NotNull List<String> fullChain) {
    if (fullChain.isEmpty()) {
      return null;
    }
    String first = fullChain.get(0);
    if (fullChain.size() >= 2) {
      String second = fullChain.get(1);
      if (("module".equals(first)) && ("exports".equals(second))) {
        return fullChain.subList(2, fullChain.size());
      }
    }
    if ("exports".equals(first)) {
      return fullChain.subList(1, fullChain.size());
    }
    return null;
  }

  public static NodeunitFileStructureBuilder getInstance() {
    return INSTANCE;
  }

  /**
   * A node of the tree. Children keep insertion order and are keyed by their unquoted name.
   */
  static class Bucket {
    final Bucket myParent;
    final String myName;
    final LinkedHashMap<String, Bucket> myChildrenByNameMap;
    final PsiElement myNavigateTo;

    Bucket(@Nullable Bucket parent, @NotNull String name, @Nullable PsiElement navigateTo) {
      myParent = parent;
      myName = name;
      myNavigateTo = navigateTo;
      myChildrenByNameMap = new LinkedHashMap<String, Bucket>();
    }

    @Nullable
    public Bucket getChild(@NotNull String name) {
      return myChildrenByNameMap.get(name);
    }

    public void addChild(@NotNull Bucket child) {
      // A child with the same name overwrites the earlier one.
      myChildrenByNameMap.put(child.myName, child);
    }
  }
}
