// Stands in for the host IDE's API: a JSON value.
package com.intellij.json.psi;

public interface JsonValue extends JsonElement {
}
