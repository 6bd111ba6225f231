package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is built once when the object initializes and is shared by every caller. None
 * captures state, so callers get the same instance on every recomposition.
 */
internal object ComposableSingletonsCoordinateScanScreen {
    /**
     * The RowScope receiver lets this be passed as content to Row-based slots such as button
     * bodies. The plain () -> Unit values fit icon, label or title slots.
     */
    internal val `lambda$1978397541`: @Composable RowScope.() -> Unit = {
            Text(text = "Ajouter une photo")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and announce the nearby text instead.
     */
    internal val `lambda$-2071480855`: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.AddAPhoto, contentDescription = null)
    }

    internal val `lambda$-160856449`: @Composable RowScope.() -> Unit = {
            Text(text = "Dessiner")
    }

    internal val `lambda$-2087601970`: @Composable RowScope.() -> Unit = {
            Text(text = "Annuler")
    }

    internal val `lambda$1514596946`: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }

    internal val `lambda$-2057079917`: @Composable () -> Unit = {
            Text(text = "Nouveau dessin")
    }

    internal val `lambda$-1963485340`: @Composable () -> Unit = {
            Text(text = "Nom du dessin")
    }

    internal val `lambda$-1792562763`: @Composable RowScope.() -> Unit = {
            Text(text = "Choisir")
    }

    /**
     * The icon is shrunk to 19.dp and followed by a 6.dp gap so icon and label sit on one row.
     */
    internal val `lambda$816357455`: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "Images")
    }

    /**
     * On an icon-only control, this description is the only label that accessibility services
     * announce.
     */
    internal val `lambda$-511963501`: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.ImageSearch, contentDescription = "Voir l'image source")
    }

    internal val `lambda$1305102078`: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.SwapVert, contentDescription = "Inverser X et Y")
    }

    internal val `lambda$176541497`: @Composable RowScope.() -> Unit = {
            Text(text = "Retirer")
    }

    internal val `lambda$-723822916`: @Composable () -> Unit = {
            Text(text = "Nombre attendu")
    }

    internal val `lambda$1101812861`: @Composable () -> Unit = {
            Text(text = "Facultatif")
    }

    internal val `lambda$487052102`: @Composable RowScope.() -> Unit = {
            Text(text = "Relire")
    }

    internal val `lambda$-1962561882`: @Composable () -> Unit = {
            Text(text = "X")
    }

    internal val `lambda$459515805`: @Composable () -> Unit = {
            Text(text = "Y")
    }

    internal val `lambda$-1412261658`: @Composable () -> Unit = {
            Text(text = "Borne")
    }

    internal val `lambda$-200510675`: @Composable RowScope.() -> Unit = {
            Text(text = "Effacer X")
    }

    internal val `lambda$-1368180636`: @Composable RowScope.() -> Unit = {
            Text(text = "Effacer Y")
    }

    /**
     * The LazyItemScope receiver makes this a single lazy-list item. Its text covers a filter that
     * yields no rows.
     */
    internal val `lambda$571350515`: @Composable LazyItemScope.() -> Unit = {
            Text(text = "Aucune ligne dans ce filtre.", style = MaterialTheme.typography.bodySmall)
    }

    internal val `lambda$433578620`: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "Ajouter un point")
    }

    internal val `lambda$-972533701`: @Composable RowScope.() -> Unit = {
            Text(text = "Exporter en DXF")
    }
}
