/*
 * Declares the ProfileRepository class; it has no members or state.
 */
package org.veltevio.flamingosdk.repository

class ProfileRepository
