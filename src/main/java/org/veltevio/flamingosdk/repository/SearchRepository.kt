/*
 * Declares the SearchRepository class; it has no members or state.
 */
package org.veltevio.flamingosdk.repository

class SearchRepository
