package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ci.mdt.mobile.templates.ParcelOutput

/**
 * Content of the outlined button for an output option: shows the output's label.
 */
internal class OutlinedButtonLabel(private val option: ParcelOutput) : @Composable RowScope.() -> Unit {
    /**
     * The RowScope receiver of the function type arrives as this parameter and is not used.
     */
    @Composable
    override fun invoke(rowScope: RowScope) = Text(option.label)
}
