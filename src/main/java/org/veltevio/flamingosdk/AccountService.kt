/*
 * Groups the four account clients as nullable, mutable fields. Each stays null until something
 * assigns it, so readers must check for null before use.
 */
package org.veltevio.flamingosdk

import org.veltevio.flamingosdk.services.account.AuthServiceClient
import org.veltevio.flamingosdk.services.account.FavoritesServiceClient
import org.veltevio.flamingosdk.services.account.HistoryServiceClient
import org.veltevio.flamingosdk.services.account.SettingsServiceClient

/** The account server's clients, set by FlamingoSDK.start. */
class AccountService {
    var auth: AuthServiceClient? = null
    var favorites: FavoritesServiceClient? = null
    var histories: HistoryServiceClient? = null
    var settings: SettingsServiceClient? = null
}
