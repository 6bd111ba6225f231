/*
 * Builds a scrollable list of tool cards under a fixed header, and each card passes a tap to a
 * navigation lambda given by the caller. Three cards always appear. The two GNSS/driver cards and
 * the two scan cards appear only when mobileFeatureEnabled returns true for TERRAIN or SCAN. The
 * screen holds no state of its own beyond the scroll position.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.security.MobileFeature
import ci.mdt.mobile.security.mobileFeatureEnabled

@Composable
fun ToolsScreen(
    vm: MdtViewModel,
    padding: PaddingValues,
    onSurvey: () -> Unit,
    onDriver: () -> Unit,
    onCoordinateScan: () -> Unit,
    onDocumentScan: () -> Unit,
    onWorkspace: () -> Unit,
    onLicense: () -> Unit,
    onGuide: () -> Unit,
) {
    // The caller's padding goes on the outer column, so the header sits below any bars, and the
    // header stays in place because only the inner column scrolls.
    Column(Modifier.fillMaxSize().padding(padding)) {
        MdtHeader("Outils", "Terrain, scanner et CAO")
        // weight(1f) gives this column the height left below the header, which gives
        // verticalScroll a bounded viewport. Both paddings sit after the scroll modifier, so they
        // scroll with the cards, and the last card ends 14 + 24 = 38dp above the content bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The arguments are positional: title, subtitle, icon slot and click lambda. Each icon
            // is set as decorative with a null contentDescription.
            FeatureCard(
                "Espace dessin / CAO",
                "Dessin vierge, DWG/DXF, sélection de lot et export",
                { Icon(Icons.Default.Edit, contentDescription = null) },
                onWorkspace,
            )
            FeatureCard(
                "Guide utilisateur",
                "Guide complet hors ligne avec captures et exemples",
                { Icon(Icons.Default.Info, contentDescription = null) },
                onGuide,
            )
            FeatureCard(
                "État de la licence",
                "Licence active, édition, validité et code appareil",
                { Icon(Icons.Default.Lock, contentDescription = null) },
                onLicense,
            )
            // This check runs again on every recomposition. When it is false, both cards are left
            // out and spacedBy adds no gap for them.
            if (mobileFeatureEnabled(MobileFeature.TERRAIN)) {
                FeatureCard(
                    "Levé GNSS",
                    "Position, précision, moyenne et validation B1…Bn",
                    { Icon(Icons.Default.LocationOn, contentDescription = null) },
                    onSurvey,
                )
                FeatureCard(
                    "Driver / Implantation",
                    "Guidage vers une borne et distance restante",
                    { Icon(Icons.Default.Place, contentDescription = null) },
                    onDriver,
                )
            }
            // This follows the same rule as the terrain block, but the SCAN flag alone decides
            // whether both scan cards appear.
            if (mobileFeatureEnabled(MobileFeature.SCAN)) {
                FeatureCard(
                    "Scan coordonnées",
                    "Lecture et correction des coordonnées",
                    { Icon(Icons.Default.Search, contentDescription = null) },
                    onCoordinateScan,
                )
                FeatureCard(
                    "Scan document",
                    "Enregistrer des pages en PDF ou Word",
                    { Icon(Icons.Default.Create, contentDescription = null) },
                    onDocumentScan,
                )
            }
        }
    }
}
