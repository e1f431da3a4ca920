/*
 * Builds backplate configuration arguments from an untyped map, using a field default for any
 * missing or mistyped entry.
 */
package app.device

data class BackplateConfigureArguments(
  val allowedSites: List<String> = emptyList(),
  val existingBackplates: ArrayList<String> = arrayListOf(),
  val type: BackplateType = BackplateType.Full,
  val targetTagId: String? = null
) {
  companion object Factory {
    fun fromMap(map: HashMap<String, Any?>?): BackplateConfigureArguments {
      // A null map yields every default: no sites, no backplates, the Full type and no tag id.
      if (map == null) {
        return BackplateConfigureArguments()
      }

      val allowedSites = map["allowedSites"] as? ArrayList<String> ?: arrayListOf()
      val existingBackplates = map["existingBackplates"] as? ArrayList<String> ?: arrayListOf()
      // An unknown type string still resolves to Full through fromValue.
      val type = map["type"] as? String ?: "full"
      val targetTagId = map["targetTagId"] as? String

      return BackplateConfigureArguments(
        allowedSites.filterNotNull(),
        existingBackplates,
        BackplateType.fromValue(type),
        targetTagId
      )
    }
  }
}
