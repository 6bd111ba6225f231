/*
 * Holds the update button's label as one shared lambda whose RowScope receiver fits a row content
 * slot.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMobileUpdateCard {
    @JvmField
    val updateButtonContent: @Composable RowScope.() -> Unit = {
        Text("Mettre à jour")
    }
}
