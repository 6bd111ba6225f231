/*
 * Lists the coordinate projection choices for surveys: automatic, WGS84 or UTM.
 */
package ci.mdt.mobile.ui.screens

enum class SurveyProjection {
    AUTO, WGS84, UTM,
}
