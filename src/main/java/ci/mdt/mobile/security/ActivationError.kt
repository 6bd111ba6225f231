/*
 * IOException subclass that keeps its message as the public userMessage property.
 */
package ci.mdt.mobile.security

import java.io.IOException

class ActivationError(val userMessage: String) : IOException(userMessage)
