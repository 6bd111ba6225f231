/*
 * Holds fixed pieces of Compose UI: button labels, icons and short texts for the workspace
 * screen's toolbars, search field, layer panel and dialogs. Each value is a composable lambda
 * written as a composableLambdaInstance call, with an integer key and false as the tracked flag.
 * None of the bodies reads a parameter, captured variable or state, so the content never has to
 * change after creation. Call sites pass these values into the content, icon, label or title slots
 * of Material 3 components. The one runtime dependency is MaterialTheme, which two values read for
 * a typography style or an error colour.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.EditLocationAlt
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Kotlin initialises the object's properties once, on first access. Every reference to a given val
 * then yields the same lambda instance across recompositions, so a slot that receives it sees an
 * identical argument each time.
 */
object ComposableSingletonsWorkspaceScreenKt {

  // The compiler already keeps each capture-free lambda below as one ComposableLambda instance;
  // wrapping it a second time would call it through a checked cast that reads every such
  // instance as arity 2, which breaks the RowScope ones. The lambda is therefore used as it is.
  @Suppress("UNUSED_PARAMETER")
  private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

  // That instance is every FunctionN at once, so a checked cast to a receiver type would also read
  // its arity as 2 and fail; the RowScope values are cast unchecked.
  @Suppress("UNCHECKED_CAST")
  private fun <T> Any.rowScoped(): T = this as T

  // ── 1313: TextButton « Retour »
  internal val backLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1154386049,
    false,
    @Composable { _: RowScope ->
        Text("Retour")
      // Unit as the last expression gives the result both function types require. The RowScope
      // receiver arrives as the ignored parameter `_`, so none of these row bodies uses weight or
      // alignment from the enclosing row.
      Unit
    },
  ).rowScoped()

  // ── 1316: Icône « Zoom étendu »
  internal val pickingFitExtentsIcon: @Composable () -> Unit = composableLambdaInstance(
    -588820610,
    false,
    @Composable {
        // No modifier is passed, so this icon keeps the Material 3 default size of 24 dp. The 21
        // dp copy of the same icon and description further down is a separate value.
        Icon(
          imageVector = Icons.Default.CenterFocusStrong,
          contentDescription = "Zoom étendu"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1320: Icône « Accueil » (21 dp)
  internal val homeIcon: @Composable () -> Unit = composableLambdaInstance(
    34390663,
    false,
    @Composable {
        // Modifier.size(21.dp) shrinks the icon below the 24 dp default. Every 21 dp icon in this
        // group repeats the literal, so changing their common size means editing each value.
        Icon(
          imageVector = Icons.Default.Home,
          contentDescription = "Accueil",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1339: Icône « Dossier » (21 dp)
  internal val dossierIcon: @Composable () -> Unit = composableLambdaInstance(
    -891616564,
    false,
    @Composable {
        // The description string is what accessibility services announce for this icon, because
        // the icon slot carries no visible text.
        Icon(
          imageVector = Icons.Default.Description,
          contentDescription = "Dossier",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1340: Icône « Ouvrir un plan » (21 dp)
  internal val openPlanIcon: @Composable () -> Unit = composableLambdaInstance(
    -285162640,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.FolderOpen,
          contentDescription = "Ouvrir un plan",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1356: Icône « Enregistrer sous » (21 dp)
  internal val saveAsIcon: @Composable () -> Unit = composableLambdaInstance(
    -35061361,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.SaveAs,
          contentDescription = "Enregistrer sous",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1357: Icône « Gestion des calques » (21 dp)
  internal val layersIcon: @Composable () -> Unit = composableLambdaInstance(
    215039918,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.Layers,
          contentDescription = "Gestion des calques",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1360: Icône « Annuler (Ctrl+Z) » (21 dp)
  internal val undoIcon: @Composable () -> Unit = composableLambdaInstance(
    465141197,
    false,
    @Composable {
        // "(Ctrl+Z)" is part of the announced description text only; nothing in this lambda
        // listens for keys.
        Icon(
          imageVector = Icons.Default.Undo,
          contentDescription = "Annuler (Ctrl+Z)",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1363: Icône « Rétablir » (21 dp)
  internal val redoIcon: @Composable () -> Unit = composableLambdaInstance(
    715242476,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.Redo,
          contentDescription = "Rétablir",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1364: Icône « Zoom étendu » (21 dp)
  internal val fitExtentsIcon: @Composable () -> Unit = composableLambdaInstance(
    965343755,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.CenterFocusStrong,
          contentDescription = "Zoom étendu",
          modifier = Modifier.size(21.dp)
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1388: Icône « Ouvrir la recherche de coordonnées »
  internal val openSearchIcon: @Composable () -> Unit = composableLambdaInstance(
    812518240,
    false,
    @Composable {
        // The Search glyph is reused by the next two values with different descriptions. The
        // description is the only thing that tells them apart for accessibility.
        Icon(
          imageVector = Icons.Default.Search,
          contentDescription = "Ouvrir la recherche de coordonnées"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1412: Libellé « Coordonnées, UTM, GPS, MGRS… »
  internal val coordinateSearchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
    -1336572992,
    false,
    @Composable {
        // No style is given, so the text takes the ambient LocalTextStyle of the slot it is placed
        // in. Its size and colour therefore depend on the receiving component, not on this value.
        Text(
          text = "Coordonnées, UTM, GPS, MGRS…"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1413: Icône de recherche sans description
  internal val searchLeadingIcon: @Composable () -> Unit = composableLambdaInstance(
    1967843167,
    false,
    @Composable {
        // A null contentDescription marks the icon as decorative, so screen readers skip it. Any
        // spoken meaning has to come from elsewhere in the same component.
        Icon(
          imageVector = Icons.Default.Search,
          contentDescription = null
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1421: Icône « Rechercher »
  internal val searchIcon: @Composable () -> Unit = composableLambdaInstance(
    1309423459,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.MyLocation,
          contentDescription = "Rechercher"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1422: Icône « Réduire la recherche »
  internal val collapseSearchIcon: @Composable () -> Unit = composableLambdaInstance(
    -1907047654,
    false,
    @Composable {
        // Close is used by five values here, each with its own description. Swapping the glyph in
        // one leaves the others unchanged.
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Réduire la recherche"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1453: Libellé « Gestion des calques »
  internal val layersTitle: @Composable () -> Unit = composableLambdaInstance(
    942584037,
    false,
    @Composable {
        // Plain text with the ambient style, as with the other label values.
        Text(
          text = "Gestion des calques"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1464: TextButton « Tout afficher »
  internal val showAllLayersButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    1528456481,
    false,
    @Composable { _: RowScope ->
        Icon(
          imageVector = Icons.Default.Visibility,
          contentDescription = null
        )
      // A Row lays children out in declaration order, so this produces icon, a 4 dp gap, then the
      // label. Removing the Spacer would butt the label against the icon.
      Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Tout afficher")
      Unit
    },
  ).rowScoped()

  // ── 1468: TextButton « Tout masquer »
  internal val hideAllLayersButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -630339816,
    false,
    @Composable { _: RowScope ->
        Icon(
          imageVector = Icons.Default.VisibilityOff,
          contentDescription = null
        )
      // The same icon, 4 dp gap and label layout as "Tout afficher", with the VisibilityOff glyph
      // instead.
      Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Tout masquer")
      Unit
    },
  ).rowScoped()

  // ── 1477: TextButton « Source »
  internal val restoreSourceLayersButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1029052583,
    false,
    @Composable { _: RowScope ->
        Icon(
          imageVector = Icons.Default.Restore,
          contentDescription = null
        )
      // The icon again has no description; the visible word "Source" is the only text the button
      // exposes.
      Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Source")
      Unit
    },
  ).rowScoped()

  // ── 1502: TextButton « Solo » en labelSmall
  internal val soloLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -223439073,
    false,
    @Composable { _: RowScope ->
        Text(text = "Solo", style = MaterialTheme.typography.labelSmall)
      // MaterialTheme.typography.labelSmall is read during composition and replaces the ambient
      // style. The label therefore follows the theme's small label size, not the button's default
      // text style.
      Unit
    },
  ).rowScoped()

  // ── 1508: TextButton « Fermer »
  internal val closeLayersLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    669110622,
    false,
    @Composable { _: RowScope ->
        Text(text = "Fermer")
      // "Fermer" has three separate values with identical bodies but different keys. Each remains
      // its own instance, so editing one changes only the slot that uses it.
      Unit
    },
  ).rowScoped()

  // ── 1522: Libellé « Format du clipping »
  internal val clipFormatTitle: @Composable () -> Unit = composableLambdaInstance(
    -94532540,
    false,
    @Composable {
        // A label with the ambient style of its slot.
        Text(text = "Format du clipping")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1546: TextButton « Exporter »
  internal val exportLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -368005955,
    false,
    @Composable { _: RowScope ->
        Text(text = "Exporter")
      Unit
    },
  ).rowScoped()

  // ── 1548: TextButton « Annuler »
  internal val cancelClipExportLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -2130831681,
    false,
    @Composable { _: RowScope ->
        Text(text = "Annuler")
      Unit
    },
  ).rowScoped()

  // ── 1555: Libellé « Accrochage aux objets (OSNAP) »
  internal val osnapTitle: @Composable () -> Unit = composableLambdaInstance(
    -1131649117,
    false,
    @Composable {
        // A label with the ambient style of its slot; the parentheses are literal text.
        Text(text = "Accrochage aux objets (OSNAP)")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1615: TextButton « Fermer »
  internal val closeOsnapLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1405122532,
    false,
    @Composable { _: RowScope ->
        Text(text = "Fermer")
      // A second "Fermer" instance, independent of the other two.
      Unit
    },
  ).rowScoped()

  // ── 1621: TextButton « Défaut »
  internal val defaultSnapModesLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -420023614,
    false,
    @Composable { _: RowScope ->
        Text(text = "Défaut")
      // Text only, with no icon or spacing, so the button width follows the word alone.
      Unit
    },
  ).rowScoped()

  // ── 1625: TextButton « Tout »
  internal val allSnapModesLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1099318983,
    false,
    @Composable { _: RowScope ->
        Text(text = "Tout")
      Unit
    },
  ).rowScoped()

  // ── 1646: Icône « Annuler le clipping »
  internal val cancelClippingIcon: @Composable () -> Unit = composableLambdaInstance(
    -2099721588,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Annuler le clipping"
        )
      // The Close glyph again, distinguished here only by the "Annuler le clipping" description.
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1668: Icône « Annuler la zone manuelle »
  internal val cancelManualZoneIcon: @Composable () -> Unit = composableLambdaInstance(
    -1684492989,
    false,
    @Composable {
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Annuler la zone manuelle"
        )
      // Same glyph as the value above, with a different spoken description.
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1697: Icône GpsFixed
  internal val measureGpsIcon: @Composable () -> Unit = composableLambdaInstance(
    1390784980,
    false,
    @Composable {
        // A decorative GPS icon with no description, for use wherever a labelled component
        // supplies the meaning.
        Icon(imageVector = Icons.Default.GpsFixed, contentDescription = null)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1703: TextButton « Annuler point »
  internal val undoDrawPointButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -713659124,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.Undo, contentDescription = null)
      // There is no Spacer here, unlike the 4 dp gap in the visibility buttons. Any space between
      // icon and text must come from the enclosing row.
      Text(text = "Annuler point")
      Unit
    },
  ).rowScoped()

  // ── 1727: TextButton « Annuler point »
  internal val undoMeasurePointButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    2092704739,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.Undo, contentDescription = null)
      // Same body as the other "Annuler point" value, kept under a different key. Both need
      // editing to change the label everywhere.
      Text(text = "Annuler point")
      Unit
    },
  ).rowScoped()

  // ── 1728: TextButton « Recommencer »
  internal val restartMeasureButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1909573044,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
      // Refresh icon followed directly by the text, with no gap, like the "Annuler point" bodies.
      Text(text = "Recommencer")
      Unit
    },
  ).rowScoped()

  // ── 1762: Icône « Déployer les options ID »
  internal val expandIdPanelIcon: @Composable () -> Unit = composableLambdaInstance(
    -1672904379,
    false,
    @Composable {
        // The ExpandMore glyph described as "Déployer les options ID"; the opposite ExpandLess
        // icon appears further down.
        Icon(
          imageVector = Icons.Default.ExpandMore,
          contentDescription = "Déployer les options ID"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1789: Icône « Supprimer la sélection » teintée de la couleur d'erreur
  internal val deleteSelectionIcon: @Composable () -> Unit = composableLambdaInstance(
    -2005566549,
    false,
    @Composable {
        // The tint reads colorScheme.error at composition, so it follows theme changes. Icons
        // without a tint take LocalContentColor from their container instead.
        Icon(
          imageVector = Icons.Default.Delete,
          contentDescription = "Supprimer la sélection",
          tint = MaterialTheme.colorScheme.error
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1790: Icône « Réduire le panneau ID »
  internal val collapseIdPanelIcon: @Composable () -> Unit = composableLambdaInstance(
    -124085484,
    false,
    @Composable {
        // ExpandLess paired with the ExpandMore value above; each is a separate lambda, so a
        // caller switching between them swaps the whole slot content.
        Icon(
          imageVector = Icons.Default.ExpandLess,
          contentDescription = "Réduire le panneau ID"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1791: Icône « Désélectionner »
  internal val deselectIcon: @Composable () -> Unit = composableLambdaInstance(
    455270054,
    false,
    @Composable {
        // Close glyph with its own description, distinct from the other Close values.
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Désélectionner"
        )
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1797: Libellé « Objets »
  internal val objectsLabel: @Composable () -> Unit = composableLambdaInstance(
    -1475065674,
    false,
    @Composable {
        // A label with the ambient style of its slot.
        Text(text = "Objets")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1802: Libellé « Parcelles DT/PL »
  internal val parcelsLabel: @Composable () -> Unit = composableLambdaInstance(
    -1308561569,
    false,
    @Composable {
        // "DT/PL" is rendered exactly as written.
        Text(text = "Parcelles DT/PL")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1809: Icône EditLocationAlt
  internal val coordinatesChipIcon: @Composable () -> Unit = composableLambdaInstance(
    -1162519817,
    false,
    @Composable {
        // A decorative icon with no description.
        Icon(imageVector = Icons.Default.EditLocationAlt, contentDescription = null)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1809: Libellé « Coordonnées »
  internal val coordinatesLabel: @Composable () -> Unit = composableLambdaInstance(
    -1278686886,
    false,
    @Composable {
        // A label with the ambient style of its slot.
        Text(text = "Coordonnées")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1819: Libellé « Lots ID » sur une seule ligne
  internal val idLotsLabel: @Composable () -> Unit = composableLambdaInstance(
    -1956337121,
    false,
    @Composable {
        // softWrap = false with maxLines = 1 keeps the label on one line. Overflow is left at its
        // Clip default, so a narrow slot cuts the last letters off with no ellipsis.
        Text(text = "Lots ID", softWrap = false, maxLines = 1)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1820: Icône TravelExplore
  internal val idLotsChipIcon: @Composable () -> Unit = composableLambdaInstance(
    837725628,
    false,
    @Composable {
        // A decorative icon; the same glyph is used again inside the identification button further
        // down.
        Icon(imageVector = Icons.Default.TravelExplore, contentDescription = null)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1826: Libellé « Sections KML » sur une seule ligne
  internal val kmlSectionsLabel: @Composable () -> Unit = composableLambdaInstance(
    -859682168,
    false,
    @Composable {
        // Single-line label with the same clipping behaviour as "Lots ID".
        Text(text = "Sections KML", softWrap = false, maxLines = 1)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1827: Icône Map
  internal val kmlSectionsChipIcon: @Composable () -> Unit = composableLambdaInstance(
    -119940379,
    false,
    @Composable {
        // A decorative icon with no description.
        Icon(imageVector = Icons.Default.Map, contentDescription = null)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 1873: OutlinedButton « Vider »
  internal val clearSectionsButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    1911225869,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.ClearAll, contentDescription = null)
      // The 6 dp gap sits between the 4 dp gaps used elsewhere and the 8 dp gaps in the tonal
      // buttons.
      Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Vider", softWrap = false, maxLines = 1)
      Unit
    },
  ).rowScoped()

  // ── 1913: FilledTonalButton « Définir une zone manuelle »
  internal val manualZoneButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1743698656,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.Draw, contentDescription = null)
      Spacer(modifier = Modifier.width(8.dp))
        // Unlike the other single-line labels, overflow is Ellipsis. In a narrow button the end is
        // replaced by "…", for example "Définir une zone…", instead of being cut mid-letter.
        Text(
          text = "Définir une zone manuelle",
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
          maxLines = 1
        )
      Unit
    },
  ).rowScoped()

  // ── 1949: OutlinedButton « Vider »
  internal val clearIdLotsButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -835559772,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.ClearAll, contentDescription = null)
      Spacer(modifier = Modifier.width(6.dp))
        // Identical to the first "Vider" value, with a separate key and instance.
        Text(text = "Vider", softWrap = false, maxLines = 1)
      Unit
    },
  ).rowScoped()

  // ── 1961: FilledTonalButton « Clipping · choisir le format »
  internal val clippingButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    1412682792,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.ContentCut, contentDescription = null)
      Spacer(modifier = Modifier.width(8.dp))
        // No softWrap or maxLines is set here, so in a narrow button this longer label can wrap
        // onto a second line. The manual zone label cannot.
        Text(text = "Clipping · choisir le format")
      Unit
    },
  ).rowScoped()

  // ── 1974: FilledTonalButton « Créer l'identification 1000 × 1000 »
  internal val createIdentificationButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -348392574,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.TravelExplore, contentDescription = null)
      Spacer(modifier = Modifier.width(8.dp))
        // "1000 × 1000" is literal display text using the multiplication sign, not a computed
        // size.
        Text(text = "Créer l'identification 1000 × 1000")
      Unit
    },
  ).rowScoped()

  // ── 1990: Icône « Effacer »
  internal val clearQueryMessageIcon: @Composable () -> Unit = composableLambdaInstance(
    -61683301,
    false,
    @Composable {
        // Close glyph described as "Effacer"; one of five Close icons told apart only by
        // description.
        Icon(imageVector = Icons.Default.Close, contentDescription = "Effacer")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 2056: Icône SaveAs
  internal val saveAsDialogIcon: @Composable () -> Unit = composableLambdaInstance(
    755982432,
    false,
    @Composable {
        // A decorative SaveAs icon; its 21 dp toolbar counterpart is a separate value.
        Icon(imageVector = Icons.Default.SaveAs, contentDescription = null)
      Unit
    },
  ) as @Composable () -> Unit

  // ── 2057: Libellé « Enregistrer sous »
  internal val saveAsTitle: @Composable () -> Unit = composableLambdaInstance(
    1349471103,
    false,
    @Composable {
        // A title-style label whose look comes from the receiving slot.
        Text(text = "Enregistrer sous")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 2063: Libellé « Nom du fichier »
  internal val fileNameLabel: @Composable () -> Unit = composableLambdaInstance(
    -777563634,
    false,
    @Composable {
        // A field label with no style of its own.
        Text(text = "Nom du fichier")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 2162: TextButton « Enregistrer »
  internal val saveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    1461729830,
    false,
    @Composable { _: RowScope ->
        Text(text = "Enregistrer")
      // Text-only button content sized by the word alone.
      Unit
    },
  ).rowScoped()

  // ── 2164: TextButton « Annuler »
  internal val cancelSaveAsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1646260124,
    false,
    @Composable { _: RowScope ->
        Text(text = "Annuler")
      // One of three independent "Annuler" values.
      Unit
    },
  ).rowScoped()

  // ── 2210: Button « Réessayer DWG »
  internal val retryDwgButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -1840248702,
    false,
    @Composable { _: RowScope ->
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
      // Same icon, 4 dp gap and label order as the visibility buttons. The body does not reference
      // any retry logic; the click behaviour belongs to the button that hosts it.
      Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Réessayer DWG")
      Unit
    },
  ).rowScoped()

  // ── 2212: TextButton « Fermer »
  internal val closeErrorLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    149495284,
    false,
    @Composable { _: RowScope ->
        Text(text = "Fermer")
      // The third independent "Fermer" instance.
      Unit
    },
  ).rowScoped()

  // ── 2221: Libellé « Texte »
  internal val annotationTextLabel: @Composable () -> Unit = composableLambdaInstance(
    -275895969,
    false,
    @Composable {
        // A field label with the ambient style of its slot.
        Text(text = "Texte")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 2221: Titre « Ajouter une annotation »
  internal val addAnnotationTitle: @Composable () -> Unit = composableLambdaInstance(
    -709892924,
    false,
    @Composable {
        // A title that takes the style its slot provides.
        Text(text = "Ajouter une annotation")
      Unit
    },
  ) as @Composable () -> Unit

  // ── 2232: TextButton « Annuler »
  internal val cancelAnnotationLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    922448191,
    false,
    @Composable { _: RowScope ->
        Text(text = "Annuler")
      // The third independent "Annuler" instance.
      Unit
    },
  ).rowScoped()

  // ── 2232: Button « Ajouter »
  internal val addAnnotationLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -450390864,
    false,
    @Composable { _: RowScope ->
        Text(text = "Ajouter")
      // Text-only content, sized by the word alone.
      Unit
    },
  ).rowScoped()
}
