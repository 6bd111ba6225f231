package ci.mdt.mobile.ui

import java.io.File

/**
 * Une production terrain conservée dans l'État privé du projet.
 *
 * [primary] pointe vers le document principal quand disponible, [directory] vers le
 * paquet complet, et [count] indique le nombre de fichiers publiés dans Téléchargements/<dossier>/.
 */
data class ProducedDocumentBundle(
    val primary: File?,
    val directory: File,
    val count: Int,
)
