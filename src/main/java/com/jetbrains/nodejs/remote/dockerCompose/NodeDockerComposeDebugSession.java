/*
 * Prepares a Node.js command line so that debugging works inside a Docker Compose service.
 * configure rewrites environment variables: it points the last --require in NODE_OPTIONS at a
 * debug connector script copied from resources to a temp file, and it maps that script and
 * JB_DEBUG_FILE to container paths through a PathMappingSettings that it builds. It also sets the
 * project root. It then reserves a block of 20 ports starting at a free local port, exports the
 * range, and adds a same-number port mapping for each port to the caller's list. The returned
 * mapper holds the local-to-container directory mappings that it created.
 */
package com.jetbrains.nodejs.remote.dockerCompose;

import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.net.NetUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeDockerComposeDebugSession {
  private static final String DEBUG_CONNECTOR_FILE_NAME = "dockerComposeDebugConnector.js";
  private static final String PROJECT_ROOT_DIR = "JB_DOCKER_PROJECT_ROOT_DIR";
  private static final String DEBUG_START_PORT = "JB_DEBUG_START_PORT";
  private static final String DEBUG_END_PORT = "JB_DEBUG_END_PORT";
  private static final int DEBUG_PORT_COUNT = 20;
  /**
   * Cached across sessions after the first successful extraction; the field is static and not
   * synchronized.
   */
  private static File DEBUG_CONNECTOR;

  private final GeneralCommandLine myCommandLine;
  /**
   * List owned by the caller; configurePorts appends to it.
   */
  private final List<DockerComposePort> myDockerComposePorts;

  public NodeDockerComposeDebugSession(@NotNull GeneralCommandLine commandLine,
                                       @NotNull List<DockerComposePort> dockerComposePorts) {
    myCommandLine = commandLine;
    myDockerComposePorts = dockerComposePorts;
  }

  @Nullable
  public PathMappingSettings configure(@NotNull String remoteProjectPath) throws ExecutionException {
    String jbDebugFile = myCommandLine.getEnvironment().get("JB_DEBUG_FILE");
    if (jbDebugFile == null) return null;
    String nodeOptions = StringUtil.notNullize(myCommandLine.getEnvironment().get("NODE_OPTIONS"));
    String requireStartText = "--require ";
    int ind = nodeOptions.lastIndexOf(requireStartText);
    if (ind < 0) return null;

    PathMappingSettings mapper = new PathMappingSettings();
    String newDebugConnectorPath = getDebugConnectorPath();
    String remoteNewDebugConnectorPath = convertToRemote(mapper, newDebugConnectorPath);
    // Keeps everything up to and including the last "--require " and replaces the rest with the
    // remote connector path, so "--inspect --require /a/b.js --x" loses both /a/b.js and --x.
    nodeOptions = nodeOptions.substring(0, ind + requireStartText.length()) + remoteNewDebugConnectorPath;
    myCommandLine.getEnvironment().put("NODE_OPTIONS", nodeOptions);
    myCommandLine.getEnvironment().put("JB_DEBUG_FILE", convertToRemote(mapper, jbDebugFile));
    // Trailing slashes are trimmed and then one is added, so "/app" and "/app/" both become
    // "/app/".
    myCommandLine.getEnvironment().put(PROJECT_ROOT_DIR, StringUtil.trimEnd(remoteProjectPath, '/') + '/');
    configurePorts();
    return mapper;
  }

  private void configurePorts() throws ExecutionException {
    int startPort = findAvailablePortOnLocalhost().getPort();
    // The range is inclusive: start 9000 gives end 9019, which is 20 ports. Only the start port
    // was checked for availability.
    int endPort = startPort + DEBUG_PORT_COUNT - 1;
    myCommandLine.getEnvironment().put(DEBUG_START_PORT, String.valueOf(startPort));
    myCommandLine.getEnvironment().put(DEBUG_END_PORT, String.valueOf(endPort));

    for (int port = startPort; port <= endPort; port++) {
      myDockerComposePorts.add(new DockerComposePort(null, port, port));
    }
  }

  @NotNull
  private static InetSocketAddress findAvailablePortOnLocalhost() throws ExecutionException {
    InetSocketAddress result;
    try {
      result = new InetSocketAddress(NodeCommandLineUtil.getNodeLoopbackAddress(), NetUtils.findAvailableSocketPort());
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot find available port", e);
    }
    return result;
  }

  private static String convertToRemote(@NotNull PathMappingSettings mapper,
                                        @NotNull String localPath) {
    if (!mapper.canReplaceLocal(localPath)) {
      // Maps the file's parent directory to a new container directory numbered by the mapping
      // count plus one. The first unmapped directory becomes /opt/intellij_unique_1 and the next
      // /opt/intellij_unique_2, while files in a directory that is already mapped reuse its entry.
      mapper.addMappingCheckUnique(PathUtil.getParentPath(localPath), "/opt/intellij_unique_" + (mapper.getPathMappings().size() + 1));
      assert mapper.canReplaceLocal(localPath);
    }
    return mapper.convertToRemote(localPath);
  }

  @NotNull
  private static String getDebugConnectorPath() throws ExecutionException {
    if (DEBUG_CONNECTOR != null) {
      return DEBUG_CONNECTOR.getAbsolutePath();
    }
    byte[] debugConnectorContent = loadDebugConnectorContent();
    try {
      File tempFile = FileUtil.createTempFile(
        FileUtilRt.getNameWithoutExtension(DEBUG_CONNECTOR_FILE_NAME),
        "." + FileUtilRt.getExtension(DEBUG_CONNECTOR_FILE_NAME),
        true);
      FileUtil.writeToFile(tempFile, debugConnectorContent);
      DEBUG_CONNECTOR = tempFile;
      return tempFile.getPath();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot create temp file", e);
    }
  }

  @NotNull
  private static byte[] loadDebugConnectorContent() throws ExecutionException {
    // The name is relative, so the resource is resolved in this class's package.
    URL resource = NodeDockerComposeDebugSession.class.getResource(DEBUG_CONNECTOR_FILE_NAME);
    if (resource == null) {
      throw new ExecutionException("Cannot find " + DEBUG_CONNECTOR_FILE_NAME);
    }
    byte[] content;
    try {
      content = FileUtil.loadBytes(resource.openStream());
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot read " + DEBUG_CONNECTOR_FILE_NAME);
    }
    return content;
  }
}
