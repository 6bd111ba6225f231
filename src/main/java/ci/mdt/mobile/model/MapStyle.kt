/*
 * Lists the three map display styles: plan, satellite and hybrid.
 */
package ci.mdt.mobile.model

enum class MapStyle {
    PLAN,
    SATELLITE,
    HYBRID,
}
