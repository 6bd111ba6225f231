/*
 * Gives each gated feature the id string that is matched against a lease's hiddenOptions.
 */
package ci.mdt.mobile.security

enum class MobileFeature(val id: String) {
    SCAN("scan"),
    TERRAIN("terrain"),
    CAD_EXPORT("export_cao"),
    TECHNICAL_FILE("dt"),
    LOCATION_PLAN("pl"),
    REGISTRATION("immatriculation"),
    SITUATION_PLAN("situation")
}
