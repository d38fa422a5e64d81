// Stands in for the host IDE's API: a remote interpreter's data: its properties and its connection's credentials.
package com.intellij.remote;

import com.intellij.remote.ext.CredentialsCase;
import org.jdom.Element;

public interface RemoteSdkAdditionalData<T> extends RemoteSdkProperties, RemoteSdkCredentialsProducer {
  String getSdkId();

  String getOutdatedSdkId();

  RemoteConnectionCredentialsWrapper connectionCredentials();

  CredentialsType<?> getRemoteConnectionType();

  void switchOnConnectionType(CredentialsCase... cases);

  Object getRemoteSdkDataKey();

  void save(Element element);
}
