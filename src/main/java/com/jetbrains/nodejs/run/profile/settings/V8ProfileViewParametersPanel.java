package com.jetbrains.nodejs.run.profile.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The fields that say how a V8 log is read and shown: the folder of the `tick` npm package, and gnuplot, which draws
 * the log's timer events when it is given. Both are kept in the profiling settings of the application.
 */
public class V8ProfileViewParametersPanel {
  /**
   * Application-level keys: every project shares these values.
   */
  private static final String TICK_PACKAGE_KEY = "nodejs.profiling.tick.package";
  private static final String GNUPLOT_KEY = "nodejs.profiling.gnuplot";

  private final Project myProject;
  private final Getter<String> myInterpreterPath;
  private final TextFieldWithHistoryWithBrowseButton myTickPath = new TextFieldWithHistoryWithBrowseButton();
  private final TextFieldWithBrowseButton myGnuplotExe = new TextFieldWithBrowseButton();

  public V8ProfileViewParametersPanel(@NotNull Project project, @NotNull Getter<String> interpreterPath) {
    myProject = project;
    myInterpreterPath = interpreterPath;
  }

  /** Fills the fields from the settings; the tick field's history offers the tick packages found when its list opens. */
  public void initSelf() {
    PropertiesComponent properties = PropertiesComponent.getInstance();
    // With no saved value the field starts empty.
    myTickPath.getChildComponent().setText(StringUtil.notNullize(properties.getValue(TICK_PACKAGE_KEY)));
    // The candidates are probed on disk only when the history list opens, not when the panel is
    // built.
    SwingHelper.addHistoryOnExpansion(myTickPath.getChildComponent(), this::findTickPackages);
    myGnuplotExe.setText(StringUtil.notNullize(properties.getValue(GNUPLOT_KEY)));
    SwingHelper.installFileCompletionAndBrowseDialog(myProject, myGnuplotExe, "Select gnuplot executable",
                                                     FileChooserDescriptorFactory.createSingleLocalFileDescriptor());
  }

  /** The saved package first, then the one installed in the project and the global one of the chosen interpreter. */
  @NotNull
  private List<String> findTickPackages() {
    // Keeps insertion order and drops a found path equal to the saved one.
    Set<String> packages = new LinkedHashSet<>();
    String saved = PropertiesComponent.getInstance().getValue(TICK_PACKAGE_KEY);
    if (!StringUtil.isEmptyOrSpaces(saved)) {
      packages.add(saved);
    }
    List<File> candidates = new ArrayList<>();
    candidates.add(new File(myProject.getBasePath(), "node_modules/tick"));
    // getAbsoluteFile gives a bare name like "node" a parent folder, the current directory.
    File interpreterFolder = new File(myInterpreterPath.get()).getAbsoluteFile().getParentFile();
    if (interpreterFolder != null) {
      // Global packages kept next to the interpreter binary.
      candidates.add(new File(interpreterFolder, "node_modules/tick"));
      // Global packages for the bin/node and lib/node_modules layout.
      candidates.add(new File(interpreterFolder, "../lib/node_modules/tick"));
    }
    for (File candidate : candidates) {
      // A folder counts only when it holds a package.json.
      if (new File(candidate, "package.json").isFile()) {
        // Normalized so that "../" forms of the same folder collapse into one entry.
        packages.add(candidate.toPath().toAbsolutePath().normalize().toString());
      }
    }
    return new ArrayList<>(packages);
  }

  public void addSelfToFormBuilder(@NotNull FormBuilder formBuilder) {
    // The "&" marks the letter used as the mnemonic.
    formBuilder.addLabeledComponent("&tick package:", myTickPath)
      .addLabeledComponent("&gnuplot executable (optional):", myGnuplotExe);
  }

  public void saveSelf() {
    PropertiesComponent properties = PropertiesComponent.getInstance();
    // Stored trimmed, so surrounding spaces never reach the saved path.
    properties.setValue(TICK_PACKAGE_KEY, myTickPath.getText().trim());
    properties.setValue(GNUPLOT_KEY, myGnuplotExe.getText().trim());
  }

  @NotNull
  public TextFieldWithHistoryWithBrowseButton getTickPath() {
    return myTickPath;
  }

  @NotNull
  public TextFieldWithBrowseButton getGnuplotExe() {
    return myGnuplotExe;
  }
}
