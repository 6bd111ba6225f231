/*
 * Pops the back stack through the dossier_lot route, removing that entry too.
 */
package ci.mdt.mobile

import androidx.navigation.NavHostController

internal fun mdtAppDossierLotPopBack(nav: NavHostController) {
    nav.popBackStack("dossier_lot", inclusive = true)
}
