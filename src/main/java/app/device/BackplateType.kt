/*
 * Maps backplate type strings to enum values, defaulting unknown strings to Full.
 */
package app.device

enum class BackplateType(val value: String) {
  Full("full"),
  Wipe("wipe"),
  Wifi("wifi");

  companion object Factory {
    fun fromValue(raw: String): BackplateType {
      return values().find { it.value == raw } ?: Full
    }
  }
}
