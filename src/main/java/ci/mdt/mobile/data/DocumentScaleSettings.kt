/*
 * Immutable value of three integer scales, each with an auto flag, built by
 * DocumentScaleStore.load.
 */
package ci.mdt.mobile.data

data class DocumentScaleSettings(
    val dtMainScale: Int = 500,
    val dtMainAuto: Boolean = true,
    val dtSituationScale: Int = 5000,
    val dtSituationAuto: Boolean = true,
    val plScale: Int = 2500,
    val plAuto: Boolean = true,
)
