// Stands in for the host IDE's API: a file's syntax tree; a file on disk, or one made from a text (then not physical). Its changes wait to be saved (FileDocumentManager).
package com.intellij.psi.impl.source;

import com.intellij.ide.IconProvider;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;

import javax.swing.Icon;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PsiFileImpl extends PsiElementBase implements PsiFile {
  private static final ExtensionPointName<IconProvider> ICON_PROVIDERS = ExtensionPointName.create("com.intellij.iconProvider");

  private final Project myProject;
  private final VirtualFile myVirtualFile;
  private final String myName;
  private final FileType myFileType;
  private long myModificationStamp;
  private long myDiskStamp;
  private PsiFile myOriginalFile;

  public PsiFileImpl(Project project, VirtualFile virtualFile, String name, FileType fileType, PsiElement... children) {
    super(children);
    myProject = project;
    myVirtualFile = virtualFile;
    myName = name;
    myFileType = fileType;
    myDiskStamp = diskStamp();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public Language getLanguage() {
    return myFileType instanceof LanguageFileType languageFileType ? languageFileType.getLanguage() : Language.ANY;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public FileType getFileType() {
    return myFileType;
  }

  @Override
  public boolean isValid() {
    return myVirtualFile == null || myVirtualFile.isValid();
  }

  @Override
  public boolean isPhysical() {
    return myVirtualFile != null;
  }

  @Override
  public long getModificationStamp() {
    return myModificationStamp;
  }

  /** The icon that the first registered icon provider (point com.intellij.iconProvider) gives; none when no provider has one. */
  @Override
  public Icon getIcon(int flags) {
    for (IconProvider provider : ICON_PROVIDERS.getExtensionList()) {
      Icon icon = provider.getIcon(this, flags);
      if (icon != null) {
        return icon;
      }
    }
    // The IDE falls back to the file type's icon here, where this stub gives null.
    return null;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  @Override
  protected void changed() {
    myModificationStamp++;
    if (myVirtualFile != null) {
      FileDocumentManager.getInstance().fileChanged(this);
    }
  }

  /** Whether the file on disk changed since the tree was made or saved; a file kept in memory changes through its document. */
  public boolean isChangedOnDisk() {
    return myVirtualFile != null && myVirtualFile.isInLocalFileSystem() && diskStamp() != myDiskStamp;
  }

  /** The file of the project this one is a copy of. */
  public void setOriginalFile(PsiFile originalFile) {
    myOriginalFile = originalFile;
  }

  @Override
  public PsiFile getOriginalFile() {
    return myOriginalFile == null ? this : myOriginalFile;
  }

  /** The text written when the file is saved. */
  protected String getTextToSave() {
    return getText();
  }

  /** Writes the tree's text to the file, as saving its document does. */
  public void save() throws IOException {
    Files.writeString(myVirtualFile.toNioPath(), getTextToSave(), StandardCharsets.UTF_8);
    myDiskStamp = diskStamp();
  }

  private long diskStamp() {
    return myVirtualFile == null ? 0 : myVirtualFile.getTimeStamp() * 31 + myVirtualFile.getLength();
  }
}
