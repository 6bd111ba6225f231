package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ci.mdt.mobile.templates.ParcelOutput

/**
 * Content of the filled button for an output option: shows the output's label.
 */
internal class FilledButtonLabel(private val option: ParcelOutput) {
    /**
     * The RowScope of the button content arrives as this parameter and is not used.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) = Text(option.label)
}
