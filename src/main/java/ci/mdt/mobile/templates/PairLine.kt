/*
 * Holds one code and value pair of strings as an immutable record.
 */
package ci.mdt.mobile.templates

data class PairLine(val code: String, val value: String)
