/*
 * Callback reporting whether an authentication attempt succeeded or ended with an error.
 */
package com.obnonia.token.interfaces

interface FingerCheckCallback {
    fun onAuthenticationSucceeded()

    fun onAuthenticationError()
}
