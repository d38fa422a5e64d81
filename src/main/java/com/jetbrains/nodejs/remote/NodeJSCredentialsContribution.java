/*
 * Declares which credentials types Node.js remote interpreters accept, with one
 * CredentialsLanguageContribution subclass per type. Each nested class only returns the singleton
 * of its type from getType. The five types are plain SSH credentials, SSH configurations, web
 * deployment servers, Docker and Docker Compose. The type parameter ties each contribution to the
 * holder class that stores that kind of connection.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType;
import com.jetbrains.plugins.remotesdk.SshCredentialsType;
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType;

/** The kinds of connections that Node.js remote interpreters can use, one registered contribution each. */
public abstract class NodeJSCredentialsContribution<T> extends CredentialsLanguageContribution<T> {
  /**
   * Plain SSH credentials, stored in a RemoteCredentialsHolder.
   */
  public static final class Ssh extends NodeJSCredentialsContribution<RemoteCredentialsHolder> {
    @Override
    public CredentialsType<RemoteCredentialsHolder> getType() {
      return SshCredentialsType.getInstance();
    }
  }

  /**
   * The contribution for the SSH configuration credentials type and its holder.
   */
  public static final class SshConfig extends NodeJSCredentialsContribution<SshConfigCredentialsHolder> {
    @Override
    public CredentialsType<SshConfigCredentialsHolder> getType() {
      return SshConfigCredentialsType.getInstance();
    }
  }

  /**
   * The contribution for web deployment server credentials.
   */
  public static final class WebDeployment extends NodeJSCredentialsContribution<WebDeploymentCredentialsHolder> {
    @Override
    public CredentialsType<WebDeploymentCredentialsHolder> getType() {
      return WebDeploymentCredentialsType.getInstance();
    }
  }

  /**
   * Docker and Docker Compose each have their own contribution because their holder classes
   * differ.
   */
  public static final class Docker extends NodeJSCredentialsContribution<DockerCredentialsHolder> {
    @Override
    public CredentialsType<DockerCredentialsHolder> getType() {
      return DockerCredentialsType.getInstance();
    }
  }

  public static final class DockerCompose extends NodeJSCredentialsContribution<DockerComposeCredentialsHolder> {
    @Override
    public CredentialsType<DockerComposeCredentialsHolder> getType() {
      return DockerComposeCredentialsType.getInstance();
    }
  }
}
