/*
 * Declares an empty class with no members, state or behavior.
 */
package ci.mdt.mobile.nativecad

class `NativeCadGeometryCache$$ExternalSyntheticBackportWithForwarding0`
