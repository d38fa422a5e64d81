// Stands in for the host IDE's API: keeps a remote interpreter's properties and saves them in an element.
package com.intellij.remote;

import com.intellij.util.PathMappingSettings;
import org.jdom.Element;

public class RemoteSdkPropertiesHolder implements RemoteSdkProperties {
  private final String myHelpersDefaultDirName;
  private String myInterpreterPath;
  private String myHelpersPath;
  private String mySdkId;
  private PathMappingSettings myPathMappings = new PathMappingSettings();

  public RemoteSdkPropertiesHolder(String helpersDefaultDirName) {
    myHelpersDefaultDirName = helpersDefaultDirName;
  }

  public String getDefaultHelpersName() {
    return myHelpersDefaultDirName;
  }

  @Override
  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  @Override
  public void setInterpreterPath(String interpreterPath) {
    myInterpreterPath = interpreterPath;
  }

  @Override
  public String getHelpersPath() {
    return myHelpersPath;
  }

  @Override
  public void setHelpersPath(String helpersPath) {
    myHelpersPath = helpersPath;
  }

  @Override
  public PathMappingSettings getPathMappings() {
    return myPathMappings;
  }

  @Override
  public void setPathMappings(PathMappingSettings pathMappings) {
    // Keeps the given settings object itself, unlike the IDE's version, which copies the mappings
    // into a new one.
    myPathMappings = pathMappings == null ? new PathMappingSettings() : pathMappings;
  }

  public String getSdkId() {
    return mySdkId;
  }

  public void setSdkId(String sdkId) {
    mySdkId = sdkId;
  }

  public void save(Element element) {
    element.setAttribute("INTERPRETER_PATH", myInterpreterPath == null ? "" : myInterpreterPath);
    element.setAttribute("HELPERS_PATH", myHelpersPath == null ? "" : myHelpersPath);
    Element mappings = new Element("PathMappingSettings");
    for (PathMappingSettings.PathMapping mapping : myPathMappings.getPathMappings()) {
      mappings.addContent(new Element("mapping").setAttribute("local-root", mapping.getLocalRoot()).setAttribute("remote-root", mapping.getRemoteRoot()));
    }
    element.addContent(mappings);
  }

  public void load(Element element) {
    setInterpreterPath(element.getAttributeValue("INTERPRETER_PATH"));
    setHelpersPath(element.getAttributeValue("HELPERS_PATH"));
    PathMappingSettings settings = new PathMappingSettings();
    Element mappings = element.getChild("PathMappingSettings");
    if (mappings != null) {
      for (Object child : mappings.getChildren("mapping")) {
        Element mapping = (Element)child;
        settings.add(new PathMappingSettings.PathMapping(mapping.getAttributeValue("local-root"), mapping.getAttributeValue("remote-root")));
      }
    }
    setPathMappings(settings);
  }
}
