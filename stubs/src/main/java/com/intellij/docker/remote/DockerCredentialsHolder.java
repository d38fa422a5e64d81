// Stands in for the host IDE's API: a Docker interpreter's connection: the Docker server's name and the image to run.
package com.intellij.docker.remote;

import com.intellij.openapi.util.Ref;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.CredentialsCase;

public class DockerCredentialsHolder {
  private String myAccountName = "Docker";
  private String myImageName = "";

  public String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(String accountName) {
    myAccountName = accountName;
  }

  public String getImageName() {
    return myImageName;
  }

  public void setImageName(String imageName) {
    myImageName = imageName;
  }

  /** The data's Docker credentials; null for other kinds of connections. */
  public static DockerCredentialsHolder tryGetDockerCredentials(RemoteSdkAdditionalData<?> data) {
    Ref<DockerCredentialsHolder> result = Ref.create();
    data.switchOnConnectionType(CredentialsCase.create(DockerCredentialsType.getInstance(), result::set));
    return result.get();
  }
}
