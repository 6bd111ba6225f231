package ci.mdt.mobile.map

/** Résultat d'un téléchargement de tuile. */
sealed interface MapTileDownload {
    /**
     * Tuile réellement disponible.
     *
     * @property bytes corps binaire brut transmis par le fournisseur.
     */
    data class Image(val bytes: ByteArray) : MapTileDownload

    /** Données absentes chez le fournisseur. */
    data object Missing : MapTileDownload

    /** Échec réseau ou réponse temporaire ; un prochain accès peut réussir. */
    data object Retry : MapTileDownload
}
