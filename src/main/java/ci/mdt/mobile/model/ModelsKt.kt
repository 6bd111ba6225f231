/*
 * Holds the default names used in PV documents; JvmName exposes these constants to Java through
 * class ModelsKt.
 */
@file:JvmName("ModelsKt")

package ci.mdt.mobile.model

/* ────────────────────────────────────────────────────────────────────────────
 * Noms par défaut pour les PV
 * ──────────────────────────────────────────────────────────────────────────── */
const val DEFAULT_CHEF_SERVICE: String = "M. Paul MARTIN"
const val DEFAULT_SIGNATAIRE: String = "M. Jacques DURAND"
