package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionEngine;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;
import host.PluginDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Sets up what the code insight tests work on: files, the core modules library, and the trees the host's parser gives. */
public final class JsTrees {
  /**
   * Static helpers only; never instantiated.
   */
  private JsTrees() {
  }

  /**
   * Creates missing parent folders, writes the text as UTF-8 and returns the file system's file
   * for the written path, which callers then parse, inspect or resolve against.
   */
  public static VirtualFile write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    return LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(file, text));
  }

  /** Removes the global core modules libraries that projects opened before set up, as a host where none is set up. */
  static void noGlobalCoreLibraries(Project project) {
    // Removes only the core modules libraries, so those from earlier projects can't add modules to
    // what a test expects; other libraries stay.
    JSLibraryManager libraries = JSLibraryManager.getInstance(project);
    for (ScriptingLibraryModel library : libraries.getAllLibraries()) {
      if (NodeCoreModulesManager.isCoreModulesLibrary(library)) {
        libraries.removeLibrary(library);
      }
    }
  }

  /** A "Node.js Core Modules" library of the named modules (files NAME.js in the folder), used in the whole project. */
  static void coreLibrary(Project project, Path folder, String... modules) throws IOException {
    // One file per module, files[i] for modules[i]; a test looks at which of these files a name
    // resolves to, not at what it exports.
    VirtualFile[] files = new VirtualFile[modules.length];
    for (int i = 0; i < modules.length; i++) {
      files[i] = write(folder.resolve(modules[i] + ".js"), "exports.x = 1;\n");
    }
    // The same name is used to create the library and to map it to the project below.
    String name = "Node.js v20.0.0 Core Modules";
    ScriptingLibraryModel library = JSLibraryManager.getInstance(project).createLibrary(name, files, VirtualFile.EMPTY_ARRAY,
                                                                                      ArrayUtil.EMPTY_STRING_ARRAY,
                                                                                      ScriptingLibraryModel.LibraryLevel.PROJECT, false);
    // Set before commitChanges so the committed library carries the core modules framework name
    // and version 20.0.0.
    library.setFrameworkDescriptor(new ScriptingFrameworkDescriptor(NodeCoreModulesManager.NODE_CORE_MODULE_FRAMEWORK_NAME, "20.0.0"));
    // The changes are committed first, then the library is applied to the whole project by its
    // name.
    JSLibraryManager.getInstance(project).commitChanges();
    JSLibraryMappings.getInstance(project).associateWithProject(name);
  }

  /** The file's tree as the host's parser gives it: the elements in place of the file's text, which they must spell. */
  public static PsiFile parsed(Project project, VirtualFile file, PsiElement... elements) throws IOException {
    // Whatever the parser made of the text is dropped, and the given elements are added in order,
    // so the tree is exactly the one built here.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    for (PsiElement child : psiFile.getChildren()) {
      child.delete();
    }
    for (PsiElement element : elements) {
      psiFile.add(element);
    }
    // The built tree must spell the file's text character for character, since tests find elements
    // by offsets into that text; the bytes are decoded with the platform default charset.
    assertEquals(new String(file.contentsToByteArray()), psiFile.getText());
    return psiFile;
  }

  /** As above, of statements, each its elements. */
  public static PsiFile parsed(Project project, VirtualFile file, PsiElement[]... statements) throws IOException {
    // Flattened in order, so var(...) and statement(...) results, each ending in its own newline
    // leaf, can be passed one after another.
    return parsed(project, file, Arrays.stream(statements).flatMap(Arrays::stream).toArray(PsiElement[]::new));
  }

  /** The registered inspection of the short name, run over the file as the host's highlighting does. */
  static List<ProblemDescriptor> inspect(String shortName, PsiFile file) {
    // The tool class is the one registered under com.intellij.localInspection with this shortName
    // attribute.
    LocalInspectionTool tool =
      PluginDescriptor.newInstance(PluginDescriptor.getInstance().find("com.intellij.localInspection", "shortName", shortName).className(), null);
    return InspectionEngine.inspect(tool, file, true);
  }

  /** The texts of the problem's fixes, as the host lists them. */
  static List<String> fixTexts(ProblemDescriptor problem) {
    // Fixes that are also intentions give their intention text, the others their name; the order
    // is the problem's own, which tests index into.
    return Arrays.stream(problem.getFixes()).map(fix -> fix instanceof IntentionAction action ? action.getText() : fix.getName()).toList();
  }

  static LeafPsiElement leaf(String text) {
    return new LeafPsiElement(text);
  }

  public static JSReferenceExpression ref(String name) {
    return new JSReferenceExpression(leaf(name));
  }

  /**
   * qualifier.name, with the dot as a leaf of its own.
   */
  public static JSReferenceExpression ref(JSExpression qualifier, String name) {
    return new JSReferenceExpression(qualifier, leaf("."), leaf(name));
  }

  /**
   * Arguments are separated by ", ", and none gives "()": call(ref("f"), ref("a"), ref("b"))
   * spells "f(a, b)".
   */
  public static JSCallExpression call(JSExpression method, JSExpression... arguments) {
    JSArgumentList list = new JSArgumentList(leaf("("));
    for (int i = 0; i < arguments.length; i++) {
      if (i > 0) {
        list.add(leaf(", "));
      }
      list.add(arguments[i]);
    }
    list.add(leaf(")"));
    return new JSCallExpression(method, list);
  }

  /** require('name'), the name written with its quotes. */
  public static JSCallExpression require(String quotedName) {
    // require("'fs'") spells require('fs').
    return call(ref("require"), new JSLiteralExpression(quotedName));
  }

  /** var name = initializer;\n */
  static PsiElement[] var(String name, JSExpression initializer) {
    // var("x", require("'x'")) spells "var x = require('x');\n"; the newline leaf sits outside the
    // statement, next to it in the file.
    return new PsiElement[]{new JSVarStatement(leaf("var "), new JSVariable(leaf(name), leaf(" = "), initializer), leaf(";")), leaf("\n")};
  }

  /** expression;\n */
  public static PsiElement[] statement(JSExpression expression) {
    return new PsiElement[]{new JSExpressionStatement(expression, leaf(";")), leaf("\n")};
  }

  /** import what from 'name';\n */
  static PsiElement[] importFrom(String what, String quotedName) {
    // importFrom("x", "'pkg/'") spells "import x from 'pkg/';\n", the quoted name a single leaf in
    // the from clause.
    return new PsiElement[]{new ES6ImportDeclaration(leaf("import "), leaf(what), leaf(" "), new ES6FromClause(leaf("from "), leaf(quotedName)), leaf(";")),
      leaf("\n")};
  }
}
