/*
 * Decides during composition which features to show by checking ids against the current lease's
 * hiddenOptions; with no lease, nothing is hidden.
 */
package ci.mdt.mobile.security

import androidx.compose.runtime.Composable

@Composable
fun mobileFeatureEnabled(feature: MobileFeature): Boolean =
    feature.id !in (LocalMobileLease.current?.hiddenOptions ?: emptySet())

@Composable
fun dossierEnabled(): Boolean {
    val technicalFile = mobileFeatureEnabled(MobileFeature.TECHNICAL_FILE)
    val locationPlan = mobileFeatureEnabled(MobileFeature.LOCATION_PLAN)
    val registration = mobileFeatureEnabled(MobileFeature.REGISTRATION)
    val situationPlan = mobileFeatureEnabled(MobileFeature.SITUATION_PLAN)
    return technicalFile || locationPlan || registration || situationPlan
}

/**
 * Only dwg and dxf, matched case-insensitively, need cadExport; for example ("DXF", false) gives
 * false and ("pdf", false) gives true.
 */
fun canExportFormat(extension: String, cadExport: Boolean): Boolean =
    cadExport || (!extension.equals("dwg", true) && !extension.equals("dxf", true))
