// Stands in for the host IDE's API: what a secret is stored under.
package com.intellij.credentialStore;

public record CredentialAttributes(String serviceName) {
}
