// Stands in for the host IDE's API: the settings of Firefox: the profiles.ini file (the system's when none is given) and the profile
// (the default one when none is given).
package com.intellij.ide.browsers.firefox;

import com.intellij.ide.browsers.BrowserSpecificSettings;

public class FirefoxSettings extends BrowserSpecificSettings {
  private String myProfilesIniPath;
  private String myProfile;

  public String getProfilesIniPath() {
    return myProfilesIniPath;
  }

  public void setProfilesIniPath(String profilesIniPath) {
    myProfilesIniPath = profilesIniPath;
  }

  public String getProfile() {
    return myProfile;
  }

  public void setProfile(String profile) {
    myProfile = profile;
  }
}
