// Stands in for the host IDE's API: finds the extensions folder of the Firefox profile the settings name, through profiles.ini.
package com.intellij.ide.browsers.firefox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirefoxUtil {
  private FirefoxUtil() {
  }

  /** The extensions folder of the settings' profile (the default one when none is named); null when profiles.ini or the profile is not found. */
  public static File getFirefoxExtensionsDir(FirefoxSettings settings) {
    // Only the Linux default place is tried; the platform also looks where Windows and macOS keep
    // profiles.ini.
    File profilesIni = settings.getProfilesIniPath() != null ? new File(settings.getProfilesIniPath())
                                                             : new File(System.getProperty("user.home"), ".mozilla/firefox/profiles.ini");
    if (!profilesIni.isFile()) {
      return null;
    }
    List<Map<String, String>> profiles = new ArrayList<>();
    try {
      for (String line : Files.readAllLines(profilesIni.toPath())) {
        line = line.trim();
        if (line.startsWith("[Profile")) {
          profiles.add(new HashMap<>());
        }
        else if (line.startsWith("[")) {
          profiles.add(null);
        }
        else if (line.contains("=") && !profiles.isEmpty() && profiles.get(profiles.size() - 1) != null) {
          profiles.get(profiles.size() - 1).put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
      }
    }
    catch (IOException e) {
      return null;
    }
    for (Map<String, String> profile : profiles) {
      if (profile != null && profile.containsKey("Path") &&
          (settings.getProfile() == null ? "1".equals(profile.get("Default")) || profiles.size() == 1 : settings.getProfile().equals(profile.get("Name")))) {
        File folder = "1".equals(profile.get("IsRelative")) ? new File(profilesIni.getParentFile(), profile.get("Path")) : new File(profile.get("Path"));
        return new File(folder, "extensions");
      }
    }
    return null;
  }
}
