/*
 * Declares the Security class, which has no members or state.
 */
package org.veltevio.flamingosdk

class Security
