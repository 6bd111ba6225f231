package ci.mdt.mobile.model

/** Modes d'interaction. */
enum class CadMode { NAVIGATE, DRAW, MEASURE, ANNOTATE, EDIT }
